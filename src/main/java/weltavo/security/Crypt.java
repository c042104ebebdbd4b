package weltavo.security;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

//	RSA keys kept as one line of text, and signatures made with them
public class Crypt {

	/**
	 * A 2048-bit RSA pair. A missing RSA provider comes out as IllegalStateException rather than a
	 * checked exception.
	 */
	public static KeyPair generateKeyPair() {
		try {
			KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
			generator.initialize(2048);
			return generator.generateKeyPair();
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	//	Base64 of the key's standard form: X.509 for a public key, PKCS#8 for a private one
	public static String encodeKey(Key key) {
		return Base64.getEncoder().encodeToString(key.getEncoded());
	}

	//	null when the text is not a public key
	public static RSAPublicKey decodePublicKey(String text) {
		try {
			// Base64 throws IllegalArgumentException on text that is not Base64, so that case also
			// returns null rather than throwing.
			return (RSAPublicKey) KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(text)));
		} catch (GeneralSecurityException | IllegalArgumentException e) {
			return null;
		}
	}

	//	null when the text is not a private key
	public static RSAPrivateKey decodePrivateKey(String text) {
		try {
			// As with public keys, bad Base64 or a key that is not PKCS#8 gives null.
			return (RSAPrivateKey) KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(text)));
		} catch (GeneralSecurityException | IllegalArgumentException e) {
			return null;
		}
	}

	/**
	 * Signs the UTF-8 bytes of data with SHA-256 and RSA, and returns the signature as Base64. A
	 * key that cannot sign ends as IllegalStateException.
	 */
	public static String sign(String data, RSAPrivateKey key) {
		try {
			Signature signature = Signature.getInstance("SHA256withRSA");
			signature.initSign(key);
			signature.update(data.getBytes(StandardCharsets.UTF_8));
			return Base64.getEncoder().encodeToString(signature.sign());
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	//	true only when the signature of data checks against the key
	public static boolean verify(String data, String signature, RSAPublicKey key) {
		// Checked first so that a profile with no key or no signature simply fails to verify.
		if (key == null || signature == null)
			return false;
		try {
			Signature verifier = Signature.getInstance("SHA256withRSA");
			verifier.initVerify(key);
			verifier.update(data.getBytes(StandardCharsets.UTF_8));
			// A signature that is not Base64 throws IllegalArgumentException, which is caught
			// below as a failed check.
			return verifier.verify(Base64.getDecoder().decode(signature));
		} catch (GeneralSecurityException | IllegalArgumentException e) {
			return false;
		}
	}
}
