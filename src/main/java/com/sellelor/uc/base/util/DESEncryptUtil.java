package com.sellelor.uc.base.util;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;

import com.sellelor.uc.base.log.LogUtil;

import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

/**
 * 本地保存密码的加解密，密钥由设备标识派生
 */
public class DESEncryptUtil {

    private static final String TAG = DESEncryptUtil.class.getSimpleName();
    private static final String ALGORITHM = "DES/ECB/PKCS5Padding";

    private static javax.crypto.SecretKey getKey(Context context) throws Exception {
        String seed = DeviceUtil.getUUID(context) + context.getPackageName();
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(seed.getBytes("UTF-8"));
        DESKeySpec spec = new DESKeySpec(digest);
        return SecretKeyFactory.getInstance("DES").generateSecret(spec);
    }

    public static String encrypt(Context context, String text) {
        if (TextUtils.isEmpty(text)) {
            return text;
        }
        try {
            Cipher cipher = Cipher.getInstance(ALGORITHM);
            cipher.init(Cipher.ENCRYPT_MODE, getKey(context));
            return Base64.encodeToString(cipher.doFinal(text.getBytes("UTF-8")), Base64.NO_WRAP);
        } catch (Exception e) {
            LogUtil.e(TAG, "encrypt->exception: %s", e.getMessage());
            return "";
        }
    }

    public static String decrypt(Context context, String text) {
        if (TextUtils.isEmpty(text)) {
            return text;
        }
        try {
            Cipher cipher = Cipher.getInstance(ALGORITHM);
            cipher.init(Cipher.DECRYPT_MODE, getKey(context));
            return new String(cipher.doFinal(Base64.decode(text, Base64.NO_WRAP)), "UTF-8");
        } catch (Exception e) {
            LogUtil.e(TAG, "decrypt->exception: %s", e.getMessage());
            return "";
        }
    }
}
