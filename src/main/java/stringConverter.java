import java.util.Vector;

// Text helpers for the messages drawn as strings
class stringConverter {
	// characters that fit the text column at x=170
	public static final int LINE_LENGTH = 30;

	// Break a message into lines, at spaces and at line ends
	static Vector<String> stringToParagraph(String str) {
		Vector<String> lines = new Vector<String>();
		// A blank line gives an empty entry, "a\n\nb" gives "a", "", "b", and a trailing line end
		// adds nothing.
		String[] paragraphs = str.split("\r?\n");
		for (int i = 0; i < paragraphs.length; i++) {
			String line = "";
			String[] words = paragraphs[i].split(" ");
			for (int j = 0; j < words.length; j++) {
				if (line.length() == 0) {
					line = words[j];
				} else if (line.length() + 1 + words[j].length() > LINE_LENGTH) {
					lines.add(line);
					line = words[j];
				} else {
					line += " " + words[j];
				}
			}
			lines.add(line);
		}
		return lines;
	}
}
