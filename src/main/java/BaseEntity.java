/**
 * Base class of ConstantHolder. It holds no state of its own.
 */
public abstract class BaseEntity {
}
