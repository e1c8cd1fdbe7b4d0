package com.obnomex.util;

import android.provider.Settings;
import android.util.SparseArray;

import com.obnomex.p4p.App;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Numbered binary slots kept in one AES-encrypted file in the app's files dir. The key comes from
 * the given code and, with hardware encryption, from this device's id too, so the file can be
 * read only on the device that wrote it.
 */
public class CryptedStorage {

    protected final String mFile;
    protected final byte[] mEncryptionCode;
    protected boolean mHardwareEnc = false;
    protected final SparseArray<byte[]> mSlots = new SparseArray<>();

    public CryptedStorage(String file, byte[] encryptionCode) {
        mFile = file;
        mEncryptionCode = encryptionCode;
    }

    public void setHardwareEnc(boolean hardwareEnc) {
        mHardwareEnc = hardwareEnc;
    }

    public byte[] getBin(int slot) {
        return mSlots.get(slot);
    }

    public void setBin(int slot, byte[] data) {
        mSlots.put(slot, data);
    }

    protected File getFile() {
        return new File(App.get().getFilesDir(), mFile);
    }

    protected SecretKeySpec key() throws Exception {
        MessageDigest sha = MessageDigest.getInstance("SHA-256");
        sha.update(mEncryptionCode);
        if (mHardwareEnc) {
            String deviceId = Settings.Secure.getString(App.get().getContentResolver(), Settings.Secure.ANDROID_ID);
            sha.update(String.valueOf(deviceId).getBytes("UTF-8"));
        }
        return new SecretKeySpec(Arrays.copyOf(sha.digest(), 16), "AES");
    }

    /** Reads the slots from the file; false when there is none or it can't be read. */
    public synchronized boolean load() {
        mSlots.clear();
        try {
            byte[] all = Files.readAllBytes(getFile().toPath());
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, key(), new IvParameterSpec(all, 0, 16));
            byte[] plain = cipher.doFinal(all, 16, all.length - 16);
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(plain));
            int count = in.readInt();
            for (int i = 0; i < count; i++) {
                int slot = in.readInt();
                byte[] data = new byte[in.readInt()];
                in.readFully(data);
                mSlots.put(slot, data);
            }
            return true;
        } catch (Exception e) {
            mSlots.clear();
            return false;
        }
    }

    /** Writes all slots to the file. */
    public synchronized boolean save() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(mSlots.size());
            for (int i = 0; i < mSlots.size(); i++) {
                out.writeInt(mSlots.keyAt(i));
                out.writeInt(mSlots.valueAt(i).length);
                out.write(mSlots.valueAt(i));
            }
            byte[] iv = new byte[16];
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, key(), new IvParameterSpec(iv));
            try (FileOutputStream file = new FileOutputStream(getFile())) {
                file.write(iv);
                file.write(cipher.doFinal(bytes.toByteArray()));
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
