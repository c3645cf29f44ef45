package unnamed;

/**
 * An error reply of the API. A captcha is requested when both captchaSid and captchaUrl are set;
 * the answer goes back with the sid on the next call. Network failures are IOExceptions instead.
 */
public class ApiException extends RuntimeException {
	public final int code;
	public final String captchaSid;
	/** The captcha image. */
	public final String captchaUrl;

	public ApiException(int code, String message, String captchaSid, String captchaUrl) {
		super(code + ": " + message);
		this.code = code;
		this.captchaSid = captchaSid;
		this.captchaUrl = captchaUrl;
	}
}
