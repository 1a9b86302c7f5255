package cn.bmob.v3.exception;

/**
 * Stand-in for the maker's SDK exception (not the real SDK): an error code and a message.
 */
public class BmobException extends Exception {

    private int errorCode;

    public BmobException(int errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public BmobException(String message) {
        super(message);
    }

    public BmobException(Throwable cause) {
        super(cause);
    }

    public int getErrorCode() {
        return errorCode;
    }
}
