/*
 * Persists an array of byte arrays in SharedPreferences together with a Base64 SHA-256 digest of
 * their bytes, and reads them back with a separately stored hex identifier as a
 * CredentialSnapshot. The in-memory lastDigest is shared state: load fills it from the stored
 * digest, update compares against it to skip unchanged credentials and sets it after a successful
 * commit, and clear empties it. Each public method first invokes a static no-argument method found
 * by reflection. load and storeCredential also bracket their work with two more such calls,
 * subtract the Long results and report the difference to the listener.
 */
package app.reflect

import android.annotation.SuppressLint
import android.content.SharedPreferences
import com.assaabloy.seos.access.internal.util.HexUtils
import org.bouncycastle.crypto.digests.SHA256Digest
import org.bouncycastle.util.encoders.Base64
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import java.lang.reflect.InvocationTargetException

class PreferenceCredentialStore(
	private val preferences: SharedPreferences,
	private val listener: AnalyticsListener
) : CredentialRepository {
	private val logger: Logger = LoggerFactory.getLogger(PreferenceCredentialStore::class.java)
	/**
	 * Empty until load finds a stored value or update commits; a Base64 SHA-256 digest is never
	 * empty, so while this is empty the next update writes.
	 */
	private var lastDigest: String = ""

	override fun load(): CredentialSnapshot {
		val clazz = Class.forName(StringDecoder.decodeString("",
			(PrimaryKeySource.value() xor 0x980404c4.toInt()).toChar(),
			(PrimaryKeySource.value() xor 0x980404c8.toInt()).toChar()))
		val method = clazz.getMethod(StringDecoder.decodeString("",
			(PrimaryKeySource.value() xor 0x980404e8.toInt()).toChar(),
			(SecondaryKeySource.value() xor 0x4cdef9a7).toChar()))
		// Reflection wraps anything the target throws in InvocationTargetException; rethrowing the
		// cause gives callers the original exception, and the !! assumes a cause is present.
		try {
			method.invoke(null)
		} catch (e: InvocationTargetException) {
			throw e.cause!!
		}
		// With no stored value the method returns early with both fields null, leaving lastDigest
		// unchanged and skipping the later reflective calls and the listener event.
		val encoded = readStoredValue(preferences) ?: return CredentialSnapshot(null, null)

		val clazz2 = Class.forName(StringDecoder.decodeString("",
			(TertiaryKeySource.value() xor 0xaa99556c.toInt()).toChar(),
			(SecondaryKeySource.value() xor 0x4cdef9a2).toChar()))
		val method2 = clazz2.getMethod(StringDecoder.decodeStringExtended("",
			(PrimaryKeySource.value() xor 0x98040489.toInt()).toChar(),
			(TertiaryKeySource.value() xor 0xaa99555b.toInt()).toChar(),
			(QuaternaryKeySource.value() xor 0xba093eba.toInt()).toChar()))
		val startTime = try {
			method2.invoke(null) as Long
		} catch (e: InvocationTargetException) {
			throw e.cause!!
		}
		val storedDigest = preferences.getString(StringDecoder.decodeString("",
			(QuaternaryKeySource.value() xor 0xba093eae.toInt()).toChar(),
			(TertiaryKeySource.value() xor 0xaa995511.toInt()).toChar()), "")
		// The elvis keeps lastDigest non-null if getString yields null; a missing digest entry
		// gives "", so the next update writes even unchanged credentials.
		lastDigest = storedDigest ?: ""
		val decoded = encoded.encodedChunks()

		val clazz3 = Class.forName(StringDecoder.decodeStringExtended("",
			(TertiaryKeySource.value() xor 0xaa995545.toInt()).toChar(),
			(TertiaryKeySource.value() xor 0xaa995592.toInt()).toChar(),
			(PrimaryKeySource.value() xor 0x980404ce.toInt()).toChar()))
		val method3 = clazz3.getMethod(StringDecoder.decodeStringExtended("",
			(QuaternaryKeySource.value() xor 0xba093e51.toInt()).toChar(),
			(PrimaryKeySource.value() xor 0x980404a1.toInt()).toChar(),
			(TertiaryKeySource.value() xor 0xaa995510.toInt()).toChar()))
		val endTime = try {
			method3.invoke(null) as Long
		} catch (e: InvocationTargetException) {
			throw e.cause!!
		}
		// toInt on the next line keeps only the low 32 bits of this Long difference, so a
		// difference above Int.MAX_VALUE wraps.
		val elapsed = endTime - startTime
		listener.trackEvent(CountDelta(elapsed.toInt()))
		val identifier = preferences.getString(StringDecoder.decodeString("",
			(PrimaryKeySource.value() xor 0x98040469.toInt()).toChar(),
			(PrimaryKeySource.value() xor 0x980404c9.toInt()).toChar()), null)
		// The identifier is a hex string turned into bytes; when it is absent the second field is
		// null while the decoded credentials are still returned.
		return CredentialSnapshot(decoded, identifier?.let(HexUtils::toBytes))
	}

	override fun update(credentials: Array<ByteArray>): Boolean {
		val clazz = Class.forName(StringDecoder.decodeString("",
			(QuaternaryKeySource.value() xor 0xba093e31.toInt()).toChar(),
			(QuaternaryKeySource.value() xor 0xba093ebd.toInt()).toChar()))
		val method = clazz.getMethod(StringDecoder.decodeString("",
			(QuaternaryKeySource.value() xor 0xba093e71.toInt()).toChar(),
			(PrimaryKeySource.value() xor 0x980404cd.toInt()).toChar()))
		try {
			method.invoke(null)
		} catch (e: InvocationTargetException) {
			throw e.cause!!
		}
		// The digest covers the bytes of every credential in array order, so reordering the array
		// changes it; an empty array yields the digest of no input.
		val digestEngine = SHA256Digest()
		credentials.forEach { credential ->
			digestEngine.update(credential, 0, credential.size)
		}
		val digestBytes = ByteArray(digestEngine.digestSize)
		digestEngine.doFinal(digestBytes, 0)
		val encodedDigest = Base64.toBase64String(digestBytes)
		// Only persist when the digest of the credentials changed; a failed commit is tried again next time
		return if (lastDigest != encodedDigest && storeCredential(credentials, encodedDigest, preferences, listener)) {
			lastDigest = encodedDigest
			true
		} else {
			false
		}
	}

	@SuppressLint("ApplySharedPref")
	override fun clear() {
		// Removes every key in this preferences file, not only those this class writes, and blocks
		// until written; the Boolean result is ignored. Resetting lastDigest makes the next update
		// write even identical credentials.
		preferences.edit().clear().commit()
		lastDigest = ""
	}

	/**
	 * Puts the encoded credentials and the digest in one editor so both land in a single
	 * synchronous commit whose result is returned; the listener gets a PairDelta carrying the same
	 * elapsed value twice, whether or not the commit succeeded.
	 */
	private fun storeCredential(
		credentials: Array<ByteArray>,
		digest: String,
		preferences: SharedPreferences,
		listener: AnalyticsListener
	) : Boolean {
		val clazz = Class.forName(StringDecoder.decodeStringExtended("",
			(PrimaryKeySource.value() xor 0x9804042e.toInt()).toChar(),
			(PrimaryKeySource.value() xor 0x98040487.toInt()).toChar(),
			(SecondaryKeySource.value() xor 0x4cdef9a2).toChar()))
		val method = clazz.getMethod(StringDecoder.decodeString("",
			(TertiaryKeySource.value() xor 0xaa9955ea.toInt()).toChar(),
			(PrimaryKeySource.value() xor 0x980404c8.toInt()).toChar()))
		val startTime = try {
			method.invoke(null) as Long
		} catch (e: InvocationTargetException) {
			throw e.cause!!
		}
		val success = preferences.edit()
			.putString(StringDecoder.decodeString("",
				(TertiaryKeySource.value() xor 0xaa99554f.toInt()).toChar(),
				(QuaternaryKeySource.value() xor 0xba093eb0.toInt()).toChar()),
				credentials.toEncodedString())
			.putString(StringDecoder.decodeString("",
				(QuaternaryKeySource.value() xor 0xba093e47.toInt()).toChar(),
				(QuaternaryKeySource.value() xor 0xba093eb9.toInt()).toChar()), digest)
			.commit()

		val clazz2 = Class.forName(StringDecoder.decodeString("",
			(PrimaryKeySource.value() xor 0x98040419.toInt()).toChar(),
			(SecondaryKeySource.value() xor 0x4cdef9a3).toChar()))
		val method2 = clazz2.getMethod(StringDecoder.decodeStringExtended("",
			(QuaternaryKeySource.value() xor 0xba093eb6.toInt()).toChar(),
			(TertiaryKeySource.value() xor 0xaa9955ef.toInt()).toChar(),
			(QuaternaryKeySource.value() xor 0xba093ebf.toInt()).toChar()))
		val endTime = try {
			method2.invoke(null) as Long
		} catch (e: InvocationTargetException) {
			throw e.cause!!
		}
		val elapsed = (endTime - startTime).toInt()
		listener.trackEvent(PairDelta(elapsed, elapsed))

		return success
	}

	/**
	 * Returns null when the key is absent, which load treats as nothing stored.
	 */
	private fun readStoredValue(preferences: SharedPreferences): String? {
		return preferences.getString(StringDecoder.decodeString("",
			(QuaternaryKeySource.value() xor 0xba093ea8.toInt()).toChar(),
			(TertiaryKeySource.value() xor 0xaa995514.toInt()).toChar()), null)
	}
}
