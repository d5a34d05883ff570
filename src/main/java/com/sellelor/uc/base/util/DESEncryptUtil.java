/*
 * Encrypts and decrypts short strings with AES-GCM, using one key that getKey supplies to both
 * directions. On API 23 and above, when the AndroidKeyStore provider exists, the key lives in that
 * keystore under KEY_ALIAS; otherwise a random 256-bit AES key is stored Base64-encoded in
 * PreferenceMgr under the same alias. encrypt emits "Base64(IV):Base64(ciphertext)", which decrypt
 * splits apart. Both return null or empty input unchanged and return "" on any exception.
 */
package com.sellelor.uc.base.util;

import android.content.Context;
import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.text.TextUtils;
import android.util.Base64;

import com.sellelor.uc.base.common.PreferenceMgr;
import com.sellelor.uc.base.log.LogUtil;

import java.security.KeyStore;
import java.security.Security;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * 本地保存密码的加解密，密钥随机生成：有AndroidKeyStore时存于其中，否则存于应用私有配置
 */
public class DESEncryptUtil {

    private static final String TAG = DESEncryptUtil.class.getSimpleName();
    private static final String ALGORITHM = "AES/GCM/NoPadding";
    private static final String KEY_STORE = "AndroidKeyStore";
    private static final String KEY_ALIAS = "last_login_user_pwd_key";

    /**
     * synchronized makes the check-then-generate step atomic within the process, so two first-time
     * callers cannot both find the alias missing and create separate keys.
     */
    private static synchronized javax.crypto.SecretKey getKey(Context context) throws Exception {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Security.getProvider(KEY_STORE) != null) {
            KeyStore keyStore = KeyStore.getInstance(KEY_STORE);
            // An AndroidKeyStore instance must be loaded with a null parameter before aliases can
            // be queried.
            keyStore.load(null);
            if (!keyStore.containsAlias(KEY_ALIAS)) {
                KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, KEY_STORE);
                generator.init(new KeyGenParameterSpec.Builder(KEY_ALIAS,
                        KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                        .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE).build());
                // The generated key is kept inside the keystore under KEY_ALIAS, so later calls
                // take the containsAlias branch and read it back.
                return generator.generateKey();
            }
            return (javax.crypto.SecretKey) keyStore.getKey(KEY_ALIAS, null);
        }
        String key = PreferenceMgr.getInstance().getStringConfigValue(KEY_ALIAS);
        if (TextUtils.isEmpty(key)) {
            KeyGenerator generator = KeyGenerator.getInstance("AES");
            // The key is 256 bits, encoded without line wraps so that Base64.decode on the next
            // line round-trips it exactly.
            generator.init(256);
            key = Base64.encodeToString(generator.generateKey().getEncoded(), Base64.NO_WRAP);
            PreferenceMgr.getInstance().setStringConfigValue(KEY_ALIAS, key);
        }
        return new SecretKeySpec(Base64.decode(key, Base64.NO_WRAP), "AES");
    }

    public static String encrypt(Context context, String text) {
        if (TextUtils.isEmpty(text)) {
            return text;
        }
        try {
            Cipher cipher = Cipher.getInstance(ALGORITHM);
            // No IV is passed, so the cipher generates a fresh random IV on each call; getIV reads
            // it back so it can be stored in front of the ciphertext.
            cipher.init(Cipher.ENCRYPT_MODE, getKey(context));
            // 随机IV与密文一起保存
            return Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP) + ":"
                    + Base64.encodeToString(cipher.doFinal(text.getBytes("UTF-8")), Base64.NO_WRAP);
        } catch (Exception e) {
            LogUtil.e(TAG, "encrypt->exception: %s", e.getMessage());
            // On failure the method returns "" rather than the input, so callers can tell a
            // failure apart from an empty input.
            return "";
        }
    }

    public static String decrypt(Context context, String text) {
        if (TextUtils.isEmpty(text)) {
            return text;
        }
        try {
            Cipher cipher = Cipher.getInstance(ALGORITHM);
            // ':' is not in the Base64 alphabet, so encrypt's output splits into exactly two
            // parts; input without ':' throws on parts[1], which is caught and returns "".
            String[] parts = text.split(":");
            byte[] iv = Base64.decode(parts[0], Base64.NO_WRAP);
            AlgorithmParameterSpec spec = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
                    ? new GCMParameterSpec(128, iv) : new IvParameterSpec(iv);
            cipher.init(Cipher.DECRYPT_MODE, getKey(context), spec);
            return new String(cipher.doFinal(Base64.decode(parts[1], Base64.NO_WRAP)), "UTF-8");
        } catch (Exception e) {
            LogUtil.e(TAG, "decrypt->exception: %s", e.getMessage());
            return "";
        }
    }
}
