/*
 * Builds an analytics record of kind HTTP_STATUS_AND_CODE that holds an HTTP status and an error
 * code under two keys. Both key strings come from StringCipher twice: once in the property
 * initializers and again in the companion's init block. The init block runs after the initializers
 * and overwrites both values, so its results are the keys that every constructor call uses.
 */
package app.reflect

import com.assaabloy.mobilekeys.api.internal.InternalErrorCode

internal class HttpStatusException : Record {

  /**
   * Stores the error code by its enum name, so the code key holds a String.
   */
  constructor(
    httpStatus: Int,
    errorCode: InternalErrorCode,
  ) : super(
    AnalyticsEvent.EventKind.HTTP_STATUS_AND_CODE,
    httpStatusKey to httpStatus,
    errorCodeKey to errorCode.name,
  )

  /**
   * For use when no InternalErrorCode exists; the code slot then holds the integer 0 rather than a
   * name.
   */
  constructor(
    httpStatus: Int,
  ) : super(
      AnalyticsEvent.EventKind.HTTP_STATUS_AND_CODE,
      httpStatusKey to httpStatus,
      errorCodeKey to 0,
    )

  companion object {
    private var httpStatusKey = StringCipher.decodeWithTwoKeys(
      "",
      (CipherKeyAa99.value() xor 0xaa9955fd.toInt()).toChar(),
      (CipherKeyAa99.value() xor 0xaa995515.toInt()).toChar(),
    )
    private var errorCodeKey = StringCipher.decodeWithThreeKeys(
      "",
      (CipherKeyBa09.value() xor 0xba093e2d.toInt()).toChar(),
      (CipherKeyBa09.value() xor 0xba093e33.toInt()).toChar(),
      (CipherKey9804.value() xor 0x980404cc.toInt()).toChar(),
    )

    init {
      httpStatusKey = StringCipher.decodeWithThreeKeys(
        "",
        (CipherKeyBa09.value() xor 0xba093ed3.toInt()).toChar(),
        (CipherKey9804.value() xor 0x9804041b.toInt()).toChar(),
        (CipherKeyAa99.value() xor 0xaa995517.toInt()).toChar(),
      )
      errorCodeKey = StringCipher.decodeWithThreeKeys(
        "",
        (CipherKey4cde.value() xor 0x4cdef9c2).toChar(),
        (CipherKey9804.value() xor 0x980404c6.toInt()).toChar(),
        (CipherKeyAa99.value() xor 0xaa995511.toInt()).toChar(),
      )
    }
  }
}
