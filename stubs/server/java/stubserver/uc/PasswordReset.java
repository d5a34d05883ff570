/*
 * Stands in for the chat servers' forgotten-password service: /auth/accountVerify sends the
 * account a reset code (here: kept on the user, readable through UcServer.resetCode as if it
 * came by text message or mail), /auth/codeVerify checks it or sends a new one, and
 * /auth/forgetPassword sets the new password when the code is right.
 */
package stubserver.uc;

import java.security.SecureRandom;

final class PasswordReset {
    /** no user has the account */
    static final int CODE_NO_ACCOUNT = 20103;
    /** the code typed is not the one sent */
    static final int CODE_WRONG = 20114;
    /** no code is out, or it has expired */
    static final int CODE_EXPIRED = 20137;
    /** how long a code stays valid */
    static final long VALID_MS = 10 * 60 * 1000L;

    private final SecureRandom random = new SecureRandom();

    /** Sends the user a new six-digit code. */
    void issue(Directory.User u) {
        synchronized (u) {
            u.resetCode = String.format("%06d", random.nextInt(1000000));
            u.resetCodeExpires = System.currentTimeMillis() + VALID_MS;
        }
    }

    /** 0 when the code is the one out for the user, else CODE_EXPIRED or CODE_WRONG. */
    int check(Directory.User u, String code) {
        synchronized (u) {
            if (u.resetCode == null || System.currentTimeMillis() > u.resetCodeExpires) {
                return CODE_EXPIRED;
            }
            return u.resetCode.equals(code == null ? "" : code.trim()) ? 0 : CODE_WRONG;
        }
    }

    /** Sets the new password when the code is right and takes the code back; returns the check's code. */
    int reset(Directory.User u, String code, String password) {
        synchronized (u) {
            int result = check(u, code);
            if (result == 0) {
                u.password = password;
                u.resetCode = null;
                u.forceChangePwd = 0;
                u.pwdExpiredDays = 90;
            }
            return result;
        }
    }
}
