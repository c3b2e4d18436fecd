// Stand-in for the host repository manager's API (stubs/): the secrets service, encrypting with
// AES-GCM under a key made at start.
package org.sonatype.nexus.crypto.secrets;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

public class SecretsService
{
  private static final int IV_LENGTH = 12;

  private final SecretKey key;

  public SecretsService() throws GeneralSecurityException {
    KeyGenerator generator = KeyGenerator.getInstance("AES");
    generator.init(256);
    key = generator.generateKey();
  }

  public interface Secret
  {
    char[] decrypt();
  }

  /** The host's side: the stored form of a value. */
  public String encrypt(final String plain) throws GeneralSecurityException {
    byte[] iv = new byte[IV_LENGTH];
    new SecureRandom().nextBytes(iv);
    byte[] encrypted = cipher(Cipher.ENCRYPT_MODE, iv).doFinal(plain.getBytes(StandardCharsets.UTF_8));
    return Base64.getEncoder().encodeToString(ByteBuffer.allocate(IV_LENGTH + encrypted.length).put(iv).put(encrypted).array());
  }

  public Secret from(final String stored) {
    return () -> {
      byte[] bytes = Base64.getDecoder().decode(stored);
      try {
        byte[] plain = cipher(Cipher.DECRYPT_MODE, Arrays.copyOf(bytes, IV_LENGTH))
            .doFinal(bytes, IV_LENGTH, bytes.length - IV_LENGTH);
        return new String(plain, StandardCharsets.UTF_8).toCharArray();
      }
      catch (GeneralSecurityException e) {
        throw new IllegalStateException(e);
      }
    };
  }

  private Cipher cipher(final int mode, final byte[] iv) throws GeneralSecurityException {
    Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
    cipher.init(mode, key, new GCMParameterSpec(128, iv));
    return cipher;
  }
}
