package oracle.sysman.emdrep.dbjava.loader;

/**
* <pre>
 * DiscardLoadException (extends Exception)
 * This exception is inteded to be thrown by a JLoader class.
 * When a DiscardLoadException is thrown, the XMLLoader class 
 * will discard the load file without attempting to load it.
 * </pre>
 */
public class DiscardLoadException extends Exception
{
	/**
	 * Default constructor.
	 */
	public DiscardLoadException() {
		super();
   }
	/**
	 * Constructor that takes a message
	 */
	public DiscardLoadException(String str) {
		// This exception carries only a message and no cause, so any underlying exception's stack
		// trace is not kept.
		super(str);
	}
}
