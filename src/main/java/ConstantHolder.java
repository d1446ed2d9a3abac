/**
 * Final, with only a private constructor, so nothing outside it can instantiate or subclass it.
 */
public final class ConstantHolder extends BaseEntity {
    private ConstantHolder() {
    }
}
