package unnamed;

/**
 * What a successful login gives: the session token and secret and the user's id.
 */
public class LoginResult {
	public final String accessToken;
	public final String secret;
	public final String uid;

	public LoginResult(String accessToken, String secret, String uid) {
		this.accessToken = accessToken;
		this.secret = secret;
		this.uid = uid;
	}
}
