// Stand-in for Firebase common KTX: the Firebase entry object.
package com.google.firebase.ktx

object Firebase
