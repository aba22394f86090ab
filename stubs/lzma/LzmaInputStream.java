// Stand-in for the LZMA library that the applet was built with (lzma.LzmaInputStream),
// which no package registry serves under that name: it hands on to org.tukaani.xz.
package lzma;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.tukaani.xz.LZMAInputStream;

public class LzmaInputStream extends FilterInputStream {
	// Reads an .lzma stream (xz --format=lzma)
	public LzmaInputStream(InputStream in) throws IOException {
		super(new LZMAInputStream(in));
	}
}
