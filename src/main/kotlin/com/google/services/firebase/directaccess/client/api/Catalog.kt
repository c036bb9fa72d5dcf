package com.google.services.firebase.directaccess.client.api

/** A device model of the catalogue. */
typealias AndroidModel = com.google.api.services.testing.model.AndroidModel

/** One Android version of a catalogue model. */
typealias PerAndroidVersionInfo = com.google.api.services.testing.model.PerAndroidVersionInfo
