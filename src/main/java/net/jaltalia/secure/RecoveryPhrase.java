/*
 * Converts between 32 bytes of entropy and a 24-word phrase drawn from a 2048-word list read from
 * a raw resource. The 256 entropy bits plus 8 checksum bits from the first SHA-256 byte make 264
 * bits, cut into 24 indexes of 11 bits each. generate draws random entropy and encodes it, while
 * decode reverses the mapping and rejects a wrong checksum.
 */
package net.jaltalia.secure;

import android.content.Context;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

final class RecoveryPhrase {
  private RecoveryPhrase() {}

  static String generate(Context context) throws Exception {
    byte[] entropy = new byte[32];
    new SecureRandom().nextBytes(entropy);
    try {
      // The entropy is wiped in the finally block, so only the phrase leaves this method.
      return encode(context, entropy);
    } finally {
      Arrays.fill(entropy, (byte) 0);
    }
  }

  static byte[] decode(Context context, String phrase) throws Exception {
    List<String> words = words(context);
    // Trimming, US-locale lowercasing and splitting on runs of whitespace make case and spacing in
    // the input irrelevant.
    String[] chosen = phrase.trim().toLowerCase(Locale.US).split("\\s+");
    if (chosen.length != 24) {
      throw new IllegalArgumentException("Recovery phrase must contain 24 words.");
    }
    boolean[] bits = new boolean[264];
    for (int i = 0; i < 24; i++) {
      int wordIndex = words.indexOf(chosen[i]);
      if (wordIndex < 0) {
        throw new IllegalArgumentException("Unknown recovery word: " + chosen[i]);
      }
      for (int bit = 0; bit < 11; bit++) {
        // Most significant bit first: index 1029 gives the bits 10000000101.
        bits[i * 11 + bit] = ((wordIndex >>> (10 - bit)) & 1) == 1;
      }
    }
    byte[] entropy = new byte[32];
    for (int i = 0; i < 256; i++) {
      if (bits[i]) {
        // Bit i goes into byte i/8 at position 7 - i%8; the last 8 bits are left for the checksum
        // check.
        entropy[i / 8] |= (byte) (1 << (7 - (i % 8)));
      }
    }
    byte checksum = MessageDigest.getInstance("SHA-256").digest(entropy)[0];
    for (int i = 0; i < 8; i++) {
      boolean expected = ((checksum >>> (7 - i)) & 1) == 1;
      if (bits[256 + i] != expected) {
        // The recovered entropy is wiped before the throw, so a phrase that fails the check leaks
        // nothing.
        Arrays.fill(entropy, (byte) 0);
        throw new IllegalArgumentException("Recovery phrase checksum is invalid.");
      }
    }
    // The caller owns the returned array.
    return entropy;
  }

  static String encode(Context context, byte[] entropy) throws Exception {
    if (entropy.length != 32) {
      throw new IllegalArgumentException("32-byte entropy required");
    }
    List<String> words = words(context);
    boolean[] bits = new boolean[264];
    for (int i = 0; i < 256; i++) {
      bits[i] = ((entropy[i / 8] >>> (7 - (i % 8))) & 1) == 1;
    }
    byte checksum = MessageDigest.getInstance("SHA-256").digest(entropy)[0];
    for (int i = 0; i < 8; i++) {
      bits[256 + i] = ((checksum >>> (7 - i)) & 1) == 1;
    }
    StringBuilder phrase = new StringBuilder();
    for (int word = 0; word < 24; word++) {
      int index = 0;
      for (int bit = 0; bit < 11; bit++) {
        // The first word takes bits 0 to 10, which are all of byte 0 and the top 3 bits of byte 1.
        index = (index << 1) | (bits[word * 11 + bit] ? 1 : 0);
      }
      if (word > 0) {
        phrase.append(' ');
      }
      phrase.append(words.get(index));
    }
    return phrase.toString();
  }

  private static List<String> words(Context context) throws Exception {
    List<String> words = new ArrayList<>(2048);
    try (
      BufferedReader reader = new BufferedReader(
        new InputStreamReader(context.getResources().openRawResource(R.raw.bip39_english), StandardCharsets.UTF_8)
      )
    ) {
      String line;
      while ((line = reader.readLine()) != null) {
        line = line.trim();
        if (!line.isEmpty()) {
          words.add(line);
        }
      }
    }
    // Exactly 2048 non-blank lines are needed so that each 11-bit index from 0 to 2047 maps to a
    // word.
    if (words.size() != 2048) {
      throw new IllegalStateException("BIP39 word list invalid");
    }
    return words;
  }
}
