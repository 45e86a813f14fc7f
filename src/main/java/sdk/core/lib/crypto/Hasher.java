package sdk.core.lib.crypto;

import org.mindrot.jbcrypt.BCrypt;

/**
 * bcryptハッシュ（ソルトの "$2a$ラウンド数$..." 形式に従う）
 */
public class Hasher {

    /**
     * @param value ハッシュする値
     * @param salt  bcryptのソルト
     * @return ハッシュ値。値がない場合、ソルトがbcryptとして使えない場合はnull
     */
    public static String hash(String value, String salt) {
        if (value == null) {
            return null;
        }
        try {
            return BCrypt.hashpw(value, salt);
        } catch (RuntimeException e) {
            return null;
        }
    }
}
