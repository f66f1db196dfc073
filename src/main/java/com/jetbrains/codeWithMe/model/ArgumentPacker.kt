package com.jetbrains.codeWithMe.model

import java.lang.reflect.Method

// Packs the arguments of a reflective static call and resolves the method that the call names
object ArgumentPacker {
  /**
   * Returns the vararg array itself, in the order the caller passed the arguments.
   */
  fun pack(vararg args: Any?): Array<out Any?> = args

  // The low 48 bits of id xor key name the method
  fun resolveMethod(id: Long, key: Long): Method = when ((id xor key) and 0xffffffffffffL) {
    // Bits above the low 48 of the xor are ignored, so ids that differ only there name the same
    // method.
    0x705191dcb487L -> System::class.java.getMethod("getenv", String::class.java)
    0xc08f16ff5b4bL -> System::class.java.getMethod("setProperty", String::class.java, String::class.java)
    else -> throw NoSuchMethodException("No method for id $id")
  }
}
