/*
 * Checks that a package carries a valid signed config asset. Its first signing certificate string
 * is joined with the asset's header fields, decoded and verified against a fixed public key using
 * the asset's stored signature. Reading the asset also builds an SsoTicket, so getTicket and
 * getSignature stay null until verify has read it.
 */
package com.qihoo360.accounts.sso.verify;

import android.content.Context;
import android.content.pm.PackageManager;

import com.qihoo360.accounts.base.utils.PackageSignatureUtils;
import com.qihoo360.accounts.base.utils.SignatureUtils;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;

public class SignatureVerifier {

	private final String packageName;

	private int version, flags, level;

	private String label;

	private byte[] signature;

	private SsoTicket ticket;

	public SignatureVerifier(String packageName) {
		this.packageName = packageName;
	}

	/**
	 * 安全校验
	 */
	public boolean verify(Context context) {
		// A missing package, an unreadable asset or any crypto failure leaves this false.
		boolean valid = false;
		try {
			String[] sArr = PackageSignatureUtils.getSignatures(context, packageName);
			if ((sArr != null) && (sArr.length > 0)) {
				readConfig(context.createPackageContext(packageName, Context.CONTEXT_IGNORE_SECURITY).getResources().getAssets().open("qihoo360account.sig"));
				byte[] rawPubKey = SignatureUtils.decode(buildSignedKey(sArr[0]));
				valid = SignatureUtils
						.verifySignature(SignatureUtils.PUBLIC_KEY, rawPubKey,
								getSignature());
			}
		} catch (PackageManager.NameNotFoundException ignored) {
		} catch (IOException ignored) {
		} catch (InvalidKeyException ignored) {
		} catch (NoSuchAlgorithmException ignored) {
		} catch (InvalidKeySpecException ignored) {
		} catch (SignatureException ignored) {
		}
		return valid;
	}

	private void readConfig(InputStream is) throws IOException {
		DataInputStream dis = new DataInputStream(is);
		// The read order must match the asset layout: three big-endian ints, a modified-UTF-8
		// string with a two-byte length, then an int length followed by that many signature bytes.
		this.version = dis.readInt();
		this.flags = dis.readInt();
		this.level = dis.readInt();
		this.label = dis.readUTF();
		byte[] sig = readBytes(dis, dis.readInt());
		this.signature = sig;
		// The ticket id is the package name's hash, and its version is the level field.
		this.ticket = new SsoTicket(packageName.hashCode(), this.flags, this.level, this.label);
	}

	private static byte[] readBytes(InputStream in, int length) throws IOException {
		// A negative length fails verification through the IOException, and a stream that ends
		// early yields fewer bytes than declared.
		if (length < 0) {
			throw new IOException("invalid signature length: " + length);
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(length, 4096));
		byte[] buf = new byte[4096];
		int remaining = length;
		while (remaining > 0) {
			int n = in.read(buf, 0, Math.min(buf.length, remaining));
			if (n < 0) {
				break;
			}
			out.write(buf, 0, n);
			remaining -= n;
		}
		return out.toByteArray();
	}

	public String buildSignedKey(String pkgSignature) {
		StringBuffer sb = new StringBuffer();
		// Fields are joined with no separators; for example, version 1, flags 2, level 3, label
		// "a" and signature "xy" give "123axy".
		sb.append(this.version).append(this.flags);
		sb.append(this.level).append(this.label);
		sb.append(pkgSignature);
		return sb.toString();
	}

	public byte[] getSignature() {
		return signature;
	}

	public SsoTicket getTicket() {
		return ticket;
	}
}
