/*
 * Module-wide shared instances; mInfo and context throw while initializing if no app context
 * exists.
 */
package uts.sdk.modules.xweFileManager

import android.content.Context
import io.dcloud.uts.UTSAndroid

var mCodeState = CodeState();

val mInfo = INFO();

val context: Context = UTSAndroid.getAppContext()!!

val mCreateFile : CreateFile = CreateFile()
