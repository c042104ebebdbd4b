/*
 * Reads and writes small text files in the app's private storage through the given Context.
 * Failures come back as null or false, never as exceptions.
 */
package weltavo.bca;

import android.content.Context;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

public class AndroidFileFunctions {
	
/**
 * Reads the file line by line and puts a "\n" after every line, including the last one. So a file
 * holding "a" then "b" (with or without a final newline) comes back as "a\nb\n", and an empty file
 * comes back as "". Any IOException, including a missing file, returns null.
 */
public static String getFileValue(String fileName, Context context) {
	String returnStr = null;
	try {
		StringBuffer outStringBuf = new StringBuffer();
		
		FileInputStream fIn = context.openFileInput(fileName);
		
		InputStreamReader isr = new InputStreamReader(fIn);
		
		String inputLine;
		try (BufferedReader inBuff = new BufferedReader(isr)) {
			while ((inputLine = inBuff.readLine()) != null) {
				outStringBuf.append(inputLine);
				outStringBuf.append("\n");
			}
		}
		returnStr = outStringBuf.toString();
	}
	catch (IOException e) {
		return null;
	}
	return returnStr;
}	

public static boolean appendFileValue(String fileName, String newValue, Context context) {
	// MODE_APPEND adds newValue to the end of the existing content and creates the file if it is
	// absent.
	return writeToFile(fileName, newValue, context, Context.MODE_APPEND);
}

public static boolean setFileValue(String fileName, String newValue, Context context) {
	// MODE_PRIVATE replaces the whole file content with newValue.
	return writeToFile(fileName, newValue, context, Context.MODE_PRIVATE);
}

public static boolean writeToFile(String fileName, String newValue, Context context, int writeOrAppendMode) {
	// Any mode outside these four is refused with false, and nothing is written.
	if ((writeOrAppendMode != Context.MODE_PRIVATE) && (writeOrAppendMode != Context.MODE_WORLD_WRITEABLE) && (writeOrAppendMode != Context.MODE_WORLD_READABLE) && (writeOrAppendMode != Context.MODE_APPEND)) {
		return false;
	}
	boolean returnValue = false;
	try {
		// Only MODE_APPEND is passed through. MODE_WORLD_READABLE and MODE_WORLD_WRITEABLE are
		// accepted above but written as MODE_PRIVATE, which overwrites the file.
		int fileMode = (writeOrAppendMode == Context.MODE_APPEND) ? Context.MODE_APPEND : Context.MODE_PRIVATE;
		FileOutputStream fOut = context.openFileOutput(fileName, fileMode);
		try (OutputStreamWriter osw = new OutputStreamWriter(fOut)) {
			osw.write(newValue);
			osw.flush();
		}
		// Set only once the write and flush have completed without an IOException.
		returnValue =  true;
	}
	catch (IOException e) {
		return false;
	}
	return returnValue;
}

public static void deleteFile (String fileName, Context context) {
	// The boolean from Context.deleteFile is discarded, so callers cannot tell whether a file was
	// removed.
	context.deleteFile(fileName);
}
}
