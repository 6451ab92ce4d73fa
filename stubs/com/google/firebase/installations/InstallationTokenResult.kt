/*
 * Stand-in for Firebase Installations' token result (see FirebaseInstallations).
 */
package com.google.firebase.installations

/**
 * Carries only the token, with none of the real result's expiry or creation times.
 */
class InstallationTokenResult(val token: String)
