/*
 * Static helpers that build strings by concatenation or StringBuilder appends, plus two that log a
 * concatenated message at debug level and one that sums four ints. Helpers that take a builder
 * append to the caller's builder and return its whole content, not only the added part.
 */
package app.strings;

import android.net.Uri;

import androidx.recyclerview.widget.RecyclerView;

import androidx.fragment.app.Fragment;

import com.bumptech.glide.util.Util;
import com.google.android.exoplayer2.util.Log;

public class StringUtils {
	public static int sumCodes(
		int value00, int value01, int value02, int value03
	) {
		// Only the first argument goes through Util.hashCode; the other three are added as they are. The
		// int sum wraps silently on overflow.
		int sum = Util.hashCode(value00);
		sum += value01;
		sum += value02;
		sum += value03;
		return sum;
	}

	public static String appendViewText(RecyclerView view, StringBuilder builder) {
		// Each object is rendered through string concatenation, so a null adapter or layout
		// manager shows as "null".
		builder.append(" " + view + ", adapter:" + view.getAdapter() + ", layout:" + view.getLayoutManager() + ", context:" + view.getContext());
		return builder.toString();
	}

	public static String appendClassNames(
		Class clss, StringBuilder builder, String separator, String suffix
	) {
		// The same simple name is appended on both sides of the separator; for example,
		// String.class with ":" and "!" gives "String:String!".
		builder.append(clss.getSimpleName());
		builder.append(separator);
		builder.append(clss.getSimpleName());
		builder.append(suffix);
		return builder.toString();
	}

	public static String concatInt(String a, int value) {
		// A null string argument becomes the text "null"; for example, concatInt(null, 5) gives
		// "null5".
		return a + value;
	}

	public static String concatLong(String str, long id) {
		return str + id;
	}

	public static String concatUri(String str, Uri uri) {
		return str + uri;
	}

	public static String concatWrapped(String a, Fragment value, String b) {
		return a + value + b;
	}

	public static String appendPair(StringBuilder builder, String a, String b) {
		builder.append(a);
		builder.append(b);
		return builder.toString();
	}

	public static StringBuilder startBuilder(String str) {
		StringBuilder builder = new StringBuilder();
		builder.append(str);
		return builder;
	}

	public static StringBuilder buildWithInt(String a, int value, String b) {
		StringBuilder builder = new StringBuilder();
		builder.append(a);
		// The int is appended in decimal; for example, ("id=", 7, ";") gives "id=7;".
		builder.append(value);
		builder.append(b);
		return builder;
	}

	public static StringBuilder buildWithTwoInts(
		String a, int start, String range, int end, String suffix
	) {
		StringBuilder builder = new StringBuilder();
		// For example, ("[", 2, "..", 9, "]") gives "[2..9]".
		builder.append(a);
		builder.append(start);
		builder.append(range);
		builder.append(end);
		builder.append(suffix);
		return builder;
	}

	public static StringBuilder buildPair(String a, String b) {
		StringBuilder builder = new StringBuilder();
		builder.append(a);
		builder.append(b);
		return builder;
	}

	public static void logConcat(String a, String b, String tag) {
		String message = a + b;
		// Log here is the ExoPlayer util class, not android.util.Log; the message is built before
		// the call whether or not it is printed.
		Log.d(tag, message);
	}

	public static String concatPair(String a, String b) {
		return a + b;
	}

	public static String concatTriple(String a, String b, String c) {
		return a + b + c;
	}

	public static void logWithInt(String a, int value, String tag) {
		String message = a + value;
		Log.d(tag, message);
	}
}
