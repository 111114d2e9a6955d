/*
 * Bus that reports the location button's lifecycle and clicks: each method sets newEvent on
 * BaseEventBus, which starts from None and is built with the given Handler.
 */
package ru.brisarex.geo.mapssdk.currentlocation

import android.os.Handler

import ru.brisarex.geo.mapssdk.eventbus.BaseEventBus

/**
 * Шина событий, позволяющая подписаться на использование кнопки геолокации
 */
class MyLocationBtnEventBus(callbackHandler: Handler) :
    BaseEventBus<MyLocationBtnEvent>(
        callbackHandler,
        MyLocationBtnEvent.None,
    ) {

    fun onInitialized() {
        newEvent = MyLocationBtnEvent.Initialized
    }

    fun onButtonClick() {
        newEvent = MyLocationBtnEvent.ButtonClicked
    }
}
