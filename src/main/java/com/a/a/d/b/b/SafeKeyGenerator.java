/*
 * Derives a digest string for each c_2 key and reuses earlier results from a cache, synchronizing
 * on the cache itself.
 */
package com.a.a.d.b.b;

import com.a.a.d.c_2;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

class SafeKeyGenerator {
	private final com.a.a.j.e<c_2, String> keyCache;

	SafeKeyGenerator() {
		super();
		this.keyCache = new com.a.a.j.e<>(1000);
	}

	// Hex SHA-256 digest of the key, cached per key
	public String getSafeKey( c_2 key ){
		String safeKey;
		synchronized(this.keyCache){
			safeKey = this.keyCache.b(key);
		}

		// The lock is released while hashing, so two threads missing the same key both compute it
		// and store equal strings. If the digest throws, null is stored and returned.
		if(safeKey == null) {
			try {
				MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
				key.a(messageDigest);
				safeKey = com.a.a.j.h.a(messageDigest.digest());
			}
			catch(UnsupportedEncodingException | NoSuchAlgorithmException e) {
				com.b.a.a.a.a.a.a.a(e);
			}

			synchronized(this.keyCache){
				this.keyCache.b(key, safeKey);
				return safeKey;
			}
		}

		return safeKey;
	}
}
