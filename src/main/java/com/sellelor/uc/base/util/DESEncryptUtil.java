package com.sellelor.uc.base.util;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.Base64;

import com.sellelor.uc.base.log.LogUtil;

import java.security.MessageDigest;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * 本地保存密码的加解密，密钥由设备标识派生
 */
public class DESEncryptUtil {

    private static final String TAG = DESEncryptUtil.class.getSimpleName();
    private static final String ALGORITHM = "AES/GCM/NoPadding";

    private static javax.crypto.SecretKey getKey(Context context) throws Exception {
        String seed = DeviceUtil.getUUID(context) + context.getPackageName();
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(seed.getBytes("UTF-8"));
        return new SecretKeySpec(digest, "AES");
    }

    public static String encrypt(Context context, String text) {
        if (TextUtils.isEmpty(text)) {
            return text;
        }
        try {
            Cipher cipher = Cipher.getInstance(ALGORITHM);
            cipher.init(Cipher.ENCRYPT_MODE, getKey(context));
            // 随机IV与密文一起保存
            return Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP) + ":"
                    + Base64.encodeToString(cipher.doFinal(text.getBytes("UTF-8")), Base64.NO_WRAP);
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
