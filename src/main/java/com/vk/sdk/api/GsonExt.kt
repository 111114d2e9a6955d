/*
 * Extension functions on Gson read a RootResponseDto envelope from a JsonReader and return its
 * response field, either as one T or as a List<T>; a third turns strings into JSON primitives.
 */
package com.vk.sdk.api

import com.google.gson.Gson
import com.google.gson.JsonPrimitive
import com.google.gson.reflect.TypeToken
import com.google.gson.stream.JsonReader

inline fun <reified T> Gson.parse(reader: JsonReader): T {
    val rootResponseDtoType = RootResponseDto::class.java
    // Because T is reified, its class can build the parameterized envelope type Gson needs at
    // runtime.
    val type = TypeToken.getParameterized(rootResponseDtoType, T::class.java).type
    val parsed = fromJson<RootResponseDto<Any>>(reader, type)
    return parsed.response as T
}

inline fun <reified T> Gson.parseList(reader: JsonReader): List<T> {
    // Builds List<T> first, then nests it inside the envelope type.
    val rootResponseDtoType = TypeToken.getParameterized(List::class.java, T::class.java)
    val type = TypeToken.getParameterized(RootResponseDto::class.java, rootResponseDtoType.type).type
    val parsed = fromJson<RootResponseDto<List<Any>>>(reader, type)
    return parsed.response as List<T>
}

fun Gson.mapToJsonPrimitive(strings: List<String>): List<JsonPrimitive> {
    return strings.map {
        val jsonElement = toJson(it)
        fromJson(jsonElement, JsonPrimitive::class.java)
    }
}
