/**
 * Named true and false constants for readable on/off switches.
 */
final class Flags
{
	
	public static final boolean ENABLED = true;
	public static final boolean DISABLED = false;

}
