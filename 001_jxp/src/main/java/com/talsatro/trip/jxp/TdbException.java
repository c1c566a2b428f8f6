package com.talsatro.trip.jxp;

/**
 * TdbException is the base class for exceptions raised within the
 * scope of the TRIPjxp API. TdbExceptions carry an internal reason
 * code (see the constant descriptions) and a human-readable
 * message. This message may itself
 * be a concatenation of a more abstract description of the error condition
 * and some more detailed information.
 *
 * <br>When a TdbException is raised or thrown, the following can be used to inspect it:
 * 		<ul>
 * <li>{@link #getDebugMessage()} - String method returns a string
 * containing the context message and the full stack trace of the exception and any related
 * exceptions that may be attached as "cause."</li>
 * <li>{@link #getSimpleMessage()} - String method returns a string
 * containing the context message</li>
 * <li>{@link #getLogExcerpt()} - String method returns the contextual portion of the
 * API log which shows the command and response that were being executed when
 * the exception was raised.</li>
 *</ul>
 *</br>
 */
public class TdbException
extends Exception
{
	/**
	 * The class is Serializable through Exception; a fixed id ties the serialized form to this
	 * value.
	 */
	static final long serialVersionUID = 0L;

	/** An unexpected state internal to the object has been detected */
	public static final int UNEXPECTED_STATE = -1;

	/** Communications error */
	public static final int COMMUNICATIONS_ERROR = -2;

	/** Protocol error */
	public static final int UNEXPECTED_RESPONSE = -3;

	/** Error parsing XML response */
	public static final int PARSER_ERROR = -4;

	/** Session unusable, can't use at this time */
	public static final int UNUSABLE_SESSION = -5;

	/**
	 * Invalid arguments, i.e. an improper combination of flags,
	 * or a null-valued String object
	 */
	public static final int INVALID_ARGS = -6;

	/** No more data */
	public static final int END_OF_DATA = -7;

	/**
	 * Failed validation, i.e. the conditions are not met
	 * for a certain operation
	 */
	public static final int VALIDATION_ERROR = -8;

	/** No license to use this product */
	public static final int NO_LICENSE = -9;

	/**
	 * Product does not support this functionality
	 */
	public static final int NOT_SUPPORTED = -10;

	/**
	 * Timeout occurred, i.e. command/session is no longer valid
	 */
	public static final int TIMEOUT = -11;

	/** No user is logged in so the operation cannot run.*/
	public static final int NOT_LOGGED_IN = -12;

	/**
	 * Transaction cancelled, i.e. an error occured before the transaction could complete.
	 */
	public static final int TRANSACTION_CANCELLED = -13;

	/** General exception */
	public static final int GENERAL_ERROR = -999;

	/**
	 * The cause is kept here and not passed to the Exception constructor. That is why generate()
	 * reads m_cause on TdbException causes instead of getCause().
	 */
	private Throwable m_cause = null;
    private String m_msg = "";
	private String m_arg = null;
	/**
	 * Every constructor overwrites this; the constructors taking only a message use GENERAL_ERROR.
	 */
	private int m_code = UNEXPECTED_STATE;
    private String m_apilog = "";

    public TdbException(int code) {
        m_code = code;
    }

    public TdbException(int code, Throwable cause) {
        m_code = code;
        m_cause = cause;
    }

    public TdbException(int code, Throwable cause, String arg) {
        m_code = code;
        m_cause = cause;
        m_arg = arg;
    }

    public TdbException(int code, Throwable cause, String msg, String logexcerpt) {
        m_code = code;
        m_cause = cause;
        m_msg = msg;
        m_apilog = logexcerpt;
    }

    public TdbException(int code, String msg) {
        m_code = code;
        m_msg = msg;
    }

	public TdbException(String msg) {
		m_code = GENERAL_ERROR;
		m_msg = msg;
	}

    public TdbException(String msg, Throwable cause) {
        m_code = GENERAL_ERROR;
        m_msg = msg;
        m_cause = cause;
    }

    public int getCode() {
    	return m_code;
    }

    /**
     * This method obtains the message describing the nature of this exception.
     * The message may be empty, but never null.
     *
     * @return the exception message
     */
    public String getSimpleMessage() {
    	return generate(false);
    }

    public String getDebugMessage() {
        return generate(true);
    }

    /**
     * Overridden so toString(), printStackTrace() and loggers show the same text as
     * getSimpleMessage().
     */
    @Override
    public String getMessage() {
    	return generate(false);
    }

    public String getLogExcerpt() {
        return m_apilog;
    }

    /**
     * A non-empty explicit message replaces the per-code text, and m_arg is then not appended. For
     * example, INVALID_ARGS with arg "name" gives "Invalid arguments passed to function. - name".
     */
    private String generate(boolean full)
	{
		StringBuffer msg = new StringBuffer();
        if (m_msg.length() > 0) {
            msg.append(m_msg);
        }
        else {
    		switch (m_code)
    		{
    		case COMMUNICATIONS_ERROR:
    			msg.append("Communications error");
    			break;
    		case END_OF_DATA:
    			msg.append("No more data.");
    			break;
    		case GENERAL_ERROR:
    		// Any code without its own case, including positive ones, falls through to this text.
    		default:
    			msg.append("General exception");
    			break;
            case INVALID_ARGS:
                msg.append("Invalid arguments passed to function.");
                break;
    		case NO_LICENSE:
    			msg.append("TRIPjxp is not licensed for use.");
    			break;
    		case NOT_SUPPORTED:
    			msg.append("The method or property is not supported for the class on which it was invoked.");
    			break;
    		case PARSER_ERROR:
    			msg.append("Parser error, invalid XML received");
    			break;
            case TIMEOUT:
                msg.append("The functionality or data being accessed is no longer available due to timeout.");
                break;
    		case UNEXPECTED_RESPONSE:
    			msg.append("Protocol error: unexpected response from TRIPxpi server");
    			break;
    		case UNEXPECTED_STATE:
    			msg.append("Unexpected state, cannot continue");
    			break;
    		case UNUSABLE_SESSION:
    			msg.append("Illegal attempt to invoke methods on an unsuitable session");
    			break;
    		case VALIDATION_ERROR:
    			msg.append("Provided data could not be validated.");
    			break;
            case NOT_LOGGED_IN:
                msg.append("No user is logged in to the session.");
                break;
            case TRANSACTION_CANCELLED:
                msg.append("Command aborted.");
                break;
            }
    		if (m_arg != null) {
    			msg.append(" - ").append(m_arg);
    		}
        }
        // The debug form adds the class name and stack, then each cause in turn, laid out like a
        // standard Java stack trace.
        if (full) {
            msg.append("\n");
            msg.append(getClass().getName() + "\n");
            logStack(msg, getStackTrace());
            Throwable cause = m_cause;
            while (cause != null) {
                msg.append("\nCause : ");
                if (cause.getMessage() != null) {
                    msg.append(cause.getMessage());
                    msg.append('\n');
                }
                msg.append(cause.getClass().getName() + "\n");
                logStack(msg, cause.getStackTrace());
                // For a nested TdbException the chain continues through its own m_cause field.
                if (cause instanceof TdbException) {
                    cause = ((TdbException)cause).m_cause;
                }
                else {
                    cause = cause.getCause();
                }
            }
        }
		return msg.toString();
	}

    private void logStack(StringBuffer msg, StackTraceElement[] stack) {
        for (int i = 0; i < stack.length; ++i) {
            StackTraceElement tr = stack[i];
            msg.append("\tat ").append(tr.getClassName()) // FQN of class
                .append('.').append(tr.getMethodName());
            // Frames without a file name, such as native methods, get no "(file:line)" part.
            if (tr.getFileName() != null) {
                msg.append("(").append(tr.getFileName()) // File name
                    .append(":").append(tr.getLineNumber()).append(")\n"); // line number
            }
            else {
                msg.append("\n");
            }
        }
    }

}
