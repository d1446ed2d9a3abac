/**
 * Escapes each space or listed punctuation character as a percent sign plus its lowercase hex
 * code, and copies all other characters unchanged.
 */
public final class Escaper
{

	static char escapeChars[] =
	{

		' ', '{', '}', ':', '*', ',', '|', '"', '+', '-', 
		'/', '$'

	};

	public Escaper()
	{
	}

	private static String escapeChar(char charIn)
	{
		for(int i = 0; i < escapeChars.length; i++)
			if(escapeChars[i] == charIn)
				return (new StringBuffer()).append("%").append(Integer.toHexString(charIn)).toString();

		return String.valueOf(charIn);
	}

	public static String escape(String strIn)
	{
		StringBuffer strOut = new StringBuffer();
			
		for(int i = 0; i < strIn.length(); i++)
			strOut.append(escapeChar(strIn.charAt(i)));

		return strOut.toString();
	}

}
