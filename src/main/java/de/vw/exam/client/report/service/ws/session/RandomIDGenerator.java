package de.vw.exam.client.report.service.ws.session;

import java.security.SecureRandom;
import java.util.Random;

public class RandomIDGenerator {

	/**
	 * The default instance uses SecureRandom. setInstance can replace it, for example with a
	 * seeded Random for reproducible IDs.
	 */
	private static RandomIDGenerator instance = new RandomIDGenerator(null);
	
	/**
	 * @return the instance
	 */
	public static RandomIDGenerator get() {
		return instance;
	}

	/**
	 * @param instance the instance to set
	 */
	public static void setInstance(RandomIDGenerator instance) {
		RandomIDGenerator.instance = instance;
	}

	private Random rand;
	public RandomIDGenerator(Random random) {
		// A null argument selects SecureRandom.
		rand = (random == null) ?  new SecureRandom() : random;
	}
	
	public static final String SESSIONIDCHARS = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ";

	/**
	 * Hex digits used for the UUID string
	 */
	final static char[] UUID_CHARS = new char[] { '0', '1', '2', '3', '4','5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f' };

	/**
	 * Builds a version 4 UUID string in the manner of {@link java.util.UUID#randomUUID()},
	 * taking the random bytes from this generator's {@link Random}.
	 * @return the UUID string
	 */
	public String randomUUID() {
		byte [] b = new byte[16];
		rand.nextBytes(b);
	      // These steps force the version nibble of byte 6 to 4 and the top two bits of byte 8 to
	      // binary 10.
	      b[6] &= 0x0f;	/* clear version        */
        b[6] |= 0x40;	/* set to version 4     */
        b[8] &= 0x3f;	/* clear variant        */
        b[8] |= 0x80;	/* set to IETF variant  */
	   
		char[] c = new char[36];

		int i = 0, j = 0;
		char[] uuidChars = UUID_CHARS;
		// Each byte gives two hex chars. The loops stop at dash positions 8, 13, 18 and 23, which
		// turns 16 bytes into the 36-char 8-4-4-4-12 form.
		while (i < 8) {
			// Masking after the shift drops the sign-extended bits of negative bytes.
			c[i++] = uuidChars[(b[j] >> 4) & 0x0f];
			c[i++] = uuidChars[b[j++] & 0x0f];

		}
		c[i++] = '-';

		while (i < 13) {
			c[i++] = uuidChars[(b[j] >> 4) & 0x0f];
			c[i++] = uuidChars[b[j++] & 0x0f];

		}
		c[i++] = '-';

		while (i < 18) {
			c[i++] = uuidChars[(b[j] >> 4) & 0x0f];
			c[i++] = uuidChars[b[j++] & 0x0f];

		}
		c[i++] = '-';

		while (i < 23) {
			c[i++] = uuidChars[(b[j] >> 4) & 0x0f];
			c[i++] = uuidChars[b[j++] & 0x0f];

		}
		c[i++] = '-';

		while (i < 36) {
			c[i++] = uuidChars[(b[j] >> 4) & 0x0f];
			c[i++] = uuidChars[b[j++] & 0x0f];

		}

		return new String(c);
	}

	public String randomSessionID() {
		int i = 0;
		// Ten characters from 36 symbols give 36^10, about 3.7e15, possible IDs.
		int sessionIdlength = 10;
		char[] c = new char[sessionIdlength];
		while (i < sessionIdlength) {

			c[i++] = random(SESSIONIDCHARS);

		}
		return new String(c);
	}
	
	private char random(String characters) {
		int r = rand.nextInt(characters.length());
		return characters.charAt(r);
		
	}

}
