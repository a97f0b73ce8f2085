/*
 * Searches a UTF-8 text file in bounded, resumable steps, using a companion ".idx" file of page
 * byte offsets so each call reads whole pages only. A single term is matched as a folded
 * substring, as a letter-plus-number key, or as a whole word, and MappedText maps each hit back to
 * its byte offset, page and in-page character offset. In strict mode, a small file that
 * LexiconSearch recognises as entries is handed to it instead. Several terms go to searchRequired,
 * which reports a verse or a blank-line paragraph only when every term appears in it. Each
 * response carries a nextOffset that the caller passes back as offset to continue.
 */
package org.dorvalix.sermode;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

final class ResourceSearch {
	/**
	 * The limits are the query length in chars, the results per call, the excerpt length in chars,
	 * and the byte budget one call scans before returning a resumable nextOffset.
	 */
	static final int MAX_QUERY = 160, MAX_RESULTS = 20, MAX_EXCERPT = 1800, SCAN_BYTES = 8 * 1024 * 1024;

	private ResourceSearch() {}

	static JSONObject search(File file, final String query, final long offset, final int max) throws Exception {
		return search(file, query, offset, max, false);
	}

	static JSONObject search(File file, final String query, final long offset, final int max, final boolean strict) throws Exception {
		return search(file, query, offset, max, strict, false, null);
	}

	/**
	 * Offset is a byte position in the file, except on the strict lexicon path, where it is a
	 * character offset into the lexicon text; that is why strict mode accepts values up to 200000
	 * even past the end of a short file.
	 */
	static JSONObject search(File file, final String query, final long offset, final int max,
							 final boolean strict, final boolean exact, final JSONArray lexiconCodes) throws Exception {
		if (query == null || query.length() > MAX_QUERY || query.trim().isEmpty() ||
			max < 1 || max > MAX_RESULTS || !file.isFile() ||
			file.length() > 220_000_000L || offset < 0 ||
			offset > (strict ? Math.max(file.length(), 200_000L) : file.length()))
			throw invalid();
		long[] offsets = readIndex(file);
		Map<Integer, String> folds = new HashMap<>();
		List<String> terms = LexiconSearch.queryTerms(query);
		// Only the first term drives the single-term paths: needle is its folded form, and a term
		// that folds to nothing is rejected.
		String first = terms.get(0), needle = normalize(first, folds);
		if (needle.isEmpty()) throw invalid();
		if (terms.size() > 1) {
			// The multi-term path works only in file bytes, so the strict allowance past the file
			// end does not apply there.
			if (offset > file.length()) throw invalid();
			return searchRequired(file, terms, offset, max, offsets, folds, exact);
		}
		// Files up to SCAN_BYTES are read whole so that LexiconSearch can decide whether the text
		// is a list of entries; when textEntries returns null, the byte scan below runs instead.
		if (strict && file.length() <= SCAN_BYTES) {
			byte[] all = new byte[(int) file.length()];
			try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
				in.readFully(all);
			}
			String text = decode(all);
			List<LexiconSearch.Entry> entries = LexiconSearch.textEntries(text);
			if (entries != null) {
				if (offset > 200_000) throw invalid();
				JSONObject lexicon = LexiconSearch.search(entries, first, (int) offset, max, exact, lexiconCodes);
				JSONArray rows = lexicon.getJSONArray("results");
				// Convert character offsets from the lexicon search into byte, page and in-page positions.
				for (int i = 0; i < rows.length(); i++) {
					JSONObject row = rows.getJSONObject(i);
					int charOffset = row.getInt("offset");
					// Re-encoding the prefix gives the byte position; for text "aé b", char offset
					// 3 covers "aé " and becomes 1 + 2 + 1 = 4 bytes.
					long byteOffset = text.substring(0, charOffset).getBytes(StandardCharsets.UTF_8).length;
					int page = pageAt(offsets, byteOffset);
					// chunkOffset counts chars from the start of the page to the match, decoded
					// from the page's own bytes, so it uses the same units as the byte-scan
					// results.
					int chunkOffset = decode(Arrays.copyOfRange(all, (int) offsets[page], (int) byteOffset)).length();
					row.put("offset", byteOffset).put("page", page + 1).put("chunkOffset", chunkOffset);
				}
				return lexicon;
			}
		}
		if (offset > file.length()) throw invalid();
		// key is non-null only for a needle of h or g followed by digits, which switches find to
		// number matching; exact mode uses the whole-word regex instead of both.
		String key = strongKey(needle);
		Pattern exactPattern = exact ? LexiconSearch.wholeWordPattern(needle) : null;
		JSONArray results = new JSONArray();
		// complete becomes nextOffset: it is the byte after the last reported match, or the end of
		// the last fully scanned page.
		long complete = offset;
		try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
			int page = pageAt(offsets, offset);
			long cursor = offset;
			while (cursor < file.length() && page < offsets.length - 1 && cursor - offset < SCAN_BYTES) {
				long chunkStart = offsets[page], chunkEnd = offsets[page + 1];
				// A page that ends beyond the budget is skipped unless it is the first one, so
				// every call scans at least the page that holds offset.
				if (chunkEnd - offset > SCAN_BYTES && cursor > offset) break;
				// Read the page plus the following one so matches spanning the boundary are found.
				byte[] buffer = new byte[(int) (offsets[Math.min(page + 2, offsets.length - 1)] - chunkStart)];
				// On the last page the min() clamps to the file end, so only that page is read;
				// page boundaries must fall between characters, because decode rejects a split
				// UTF-8 sequence.
				in.seek(chunkStart);
				in.readFully(buffer);
				String chunk = decode(buffer);
				MappedText mapped = new MappedText(chunk, folds);
				Matcher matcher = exactPattern == null ? null : exactPattern.matcher(mapped.text);
				int searchFrom = 0;
				while (searchFrom < mapped.text.length()) {
					int[] match = matcher == null ? find(mapped.text, needle, key, searchFrom) :
						matcher.find(searchFrom) ? new int[]{matcher.start(), matcher.end()} : null;
					if (match == null) break;
					// This maps folded match indices back to the raw chunk: rawStart is the first
					// source char, and rawEnd is the end of the source code point that produced
					// the last folded char.
					int rawStart = mapped.starts[match[0]], rawEnd = mapped.ends[match[1] - 1];
					long matchByte = chunkStart + mapped.byteOffsets[rawStart];
					// A match that starts in the next page is left for that page's own pass, where
					// it is read together with its following page.
					if (matchByte >= chunkEnd) break;
					searchFrom = match[1];
					// Matches before cursor lie in the part of the first page that precedes
					// offset, or before the resume point of an earlier call.
					if (matchByte < cursor) continue;
					long matchEnd = chunkStart + mapped.byteOffsets[rawEnd];
					results.put(new JSONObject().put("text", excerpt(chunk, rawStart, rawEnd))
						.put("page", page + 1).put("offset", matchByte).put("chunkOffset", rawStart));
					// Resuming from matchEnd means a call that stopped at max picks up right after
					// its last hit, which the cursor check then skips.
					complete = matchEnd;
					if (results.length() >= max) return response(results, complete, file.length(), offset);
				}
				// Once a page has been searched, any further match can only start past chunkEnd,
				// so chunkEnd becomes both the resume point and the new cursor.
				complete = cursor = chunkEnd;
				page++;
			}
		}
		return response(results, complete, file.length(), offset);
	}

	/**
	 * Pages are read one by one, and text after the last boundary is kept in pending to be joined
	 * with the next page; each complete segment is reported when LexiconSearch.allMatch finds
	 * every term in it. pendingByteStart is the file byte offset where combined begins, and
	 * segment byte positions come from re-encoding prefixes of combined.
	 */
	private static JSONObject searchRequired(File file, List<String> terms, long offset, int max,
											 long[] offsets, Map<Integer, String> folds, boolean exact) throws Exception {
		for (String term : terms) if (normalize(term, folds).isEmpty()) throw invalid();
		// The pattern matches reference markers alone on a line, such as "1AB.12.3-4"; if any
		// appear, the file is split into verses instead of paragraphs.
		Pattern chapterPattern = Pattern.compile("^[1-3]?[A-Z]{2,3}\\.\\d{1,3}\\.\\d{1,3}(?:-\\d{1,3})?\\r?$",
			Pattern.MULTILINE);
		Pattern blockPattern = Pattern.compile("\\r?\\n[\\t ]*\\r?\\n");
		JSONArray results = new JSONArray();
		long complete = offset;
		int page = pageAt(offsets, offset);
		// Scanning starts at the page that holds offset, so segments before offset in that page
		// are rebuilt and then skipped by the check below.
		long groupStart = offsets[page];
		try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
			// Up to the first three pages are read from the start of the file to choose the split
			// mode before any segment is produced.
			byte[] probe = new byte[(int) offsets[Math.min(3, offsets.length - 1)]];
			in.readFully(probe);
			boolean bibleFile = chapterPattern.matcher(decode(probe)).find();
			String pending = "";
			long pendingByteStart = groupStart;
			while (page < offsets.length - 1) {
				long pageEnd = offsets[page + 1];
				// Past the byte budget the loop stops only if pending text exists or complete has
				// moved; otherwise it keeps reading until one of these holds.
				if (pageEnd - offset > SCAN_BYTES && (!pending.isEmpty() || complete != offset)) break;
				byte[] buffer = new byte[(int) (pageEnd - offsets[page])];
				in.seek(offsets[page]);
				in.readFully(buffer);
				String combined = pending + decode(buffer);
				// One million chars caps the combined text, which bounds a segment that never
				// reaches a boundary.
				if (combined.length() > 1_000_000) throw new IllegalArgumentException("한 문단이 너무 길어 함께 검색할 수 없습니다. 검색어를 하나씩 찾아 주세요.");
				if (!bibleFile && chapterPattern.matcher(combined).find()) bibleFile = true;
				// Split into verses when chapter markers exist, otherwise into blank-line separated paragraphs.
				List<Integer> boundaries = new ArrayList<>();
				for (Matcher boundary = (bibleFile ? chapterPattern : blockPattern).matcher(combined); boundary.find(); ) {
					// A verse marker starts a segment, so its start is the boundary, while a blank
					// line ends a paragraph, so its end is the boundary; zero is dropped to avoid
					// an empty first segment.
					int value = bibleFile ? boundary.start() : boundary.end();
					if (value > 0) boundaries.add(value);
				}
				// On the last page the remaining text is closed as a final segment instead of
				// being carried forward.
				if (pageEnd == file.length() && (boundaries.isEmpty() ||
					boundaries.get(boundaries.size() - 1) != combined.length())) boundaries.add(combined.length());
				int segmentStart = 0;
				for (int segmentEnd : boundaries) {
					String paragraph = combined.substring(segmentStart, segmentEnd);
					int paragraphByteStart = combined.substring(0, segmentStart).getBytes(StandardCharsets.UTF_8).length;
					int paragraphByteLength = paragraph.getBytes(StandardCharsets.UTF_8).length;
					long resultStart = pendingByteStart + paragraphByteStart;
					// Segments that end at or before offset were covered by an earlier call and
					// are skipped; a segment that straddles offset is searched again.
					if (resultStart + paragraphByteLength > offset) {
						int[] hit = LexiconSearch.allMatch(paragraph, terms, folds, exact);
						if (hit != null) {
							long hitByte = resultStart + paragraph.substring(0, hit[0]).getBytes(StandardCharsets.UTF_8).length;
							int hitPage = pageAt(offsets, hitByte);
							// The hit can lie on an earlier page than the one just read, because
							// pending text is carried, so its chunkOffset is decoded from that
							// page's bytes read back from the file.
							byte[] prefixBytes = new byte[(int) (hitByte - offsets[hitPage])];
							in.seek(offsets[hitPage]);
							in.readFully(prefixBytes);
							int chunkOffset = decode(prefixBytes).length();
							results.put(new JSONObject().put("text", excerpt(paragraph, hit[0], hit[1]))
								.put("page", hitPage + 1).put("offset", hitByte)
								.put("chunkOffset", chunkOffset));
						}
					}
					// nextOffset advances to the end of each finished segment and never drops
					// below offset.
					complete = Math.max(offset, resultStart + paragraphByteLength);
					if (results.length() >= max) return response(results, complete, file.length(), offset);
					segmentStart = segmentEnd;
				}
				// The text after the last boundary has no known end yet, so it is carried into the
				// next page, and pendingByteStart moves to its byte position.
				pending = combined.substring(segmentStart);
				pendingByteStart += combined.substring(0, segmentStart).getBytes(StandardCharsets.UTF_8).length;
				page++;
			}
		}
		return response(results, complete, file.length(), offset);
	}

	/**
	 * complete is true once next reaches the file length; scannedBytes is next minus the start
	 * offset, floored at zero.
	 */
	private static JSONObject response(JSONArray results, long next, long length, long start) throws Exception {
		return new JSONObject().put("results", results).put("nextOffset", next)
			.put("complete", next >= length).put("scannedBytes", Math.max(0, next - start));
	}

	/**
	 * The index holds a big-endian int page count from 1 to 15000, then count + 1 longs of page
	 * start offsets. The first offset must be 0, offsets never decrease, no page exceeds 32768
	 * bytes, and the last offset equals the file length; for example, 3 pages need a file of 4 + 4
	 * * 8 = 36 bytes.
	 */
	static long[] readIndex(File source) throws Exception {
		File indexFile = new File(source.getPath() + ".idx");
		try (DataInputStream in = new DataInputStream(new FileInputStream(indexFile))) {
			int pages = in.readInt();
			if (pages < 1 || pages > 15_000 || indexFile.length() != 4L + (pages + 1L) * 8L)
				throw invalid();
			long[] value = new long[pages + 1];
			for (int i = 0; i <= pages; i++) {
				value[i] = in.readLong();
				if ((i == 0 && value[i] != 0) || (i > 0 && (value[i] < value[i - 1] ||
					value[i] - value[i - 1] > 32_768L)) || value[i] > source.length()) throw invalid();
			}
			if (value[pages] != source.length()) throw invalid();
			return value;
		}
	}

	/**
	 * A binary search finds the last offset not above value, clamped to the last page so the
	 * result always has a page end; with offsets {0, 100, 250}, 99 gives 0, 100 gives 1, and 250
	 * (the file end) also gives 1.
	 */
	private static int pageAt(long[] offsets, long value) {
		int low = 0, high = offsets.length - 1;
		while (low < high) {
			int mid = (low + high + 1) >>> 1;
			if (offsets[mid] <= value) low = mid;
			else high = mid - 1;
		}
		return Math.min(low, offsets.length - 2);
	}

	/**
	 * Strict decoding throws CharacterCodingException on malformed or unmappable bytes instead of
	 * substituting characters, so every byte range passed here must start and end on character
	 * boundaries.
	 */
	private static String decode(byte[] bytes) throws Exception {
		return StandardCharsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT)
			.onUnmappableCharacter(CodingErrorAction.REPORT).decode(ByteBuffer.wrap(bytes)).toString();
	}

	/**
	 * Each code point is folded through LexiconSearch.fold with a shared cache, so the query and
	 * the scanned text fold the same way.
	 */
	static String normalize(String value, Map<Integer, String> cache) {
		StringBuilder builder = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); ) {
			int ch = value.codePointAt(i);
			i += Character.charCount(ch);
			builder.append(fold(ch, cache));
		}
		return builder.toString();
	}

	private static String fold(int ch, Map<Integer, String> cache) {
		return LexiconSearch.fold(ch, cache);
	}

	// Turns a query like "h0123" or "g45" into a letter plus number without leading zeros.
	private static String strongKey(String token) {
		if (token.length() < 2 || (token.charAt(0) != 'h' && token.charAt(0) != 'g')) return null;
		for (int i = 1; i < token.length(); i++) if (token.charAt(i) < '0' || token.charAt(i) > '9') return null;
		// Leading zeros are dropped but one digit is always kept, so "h000" becomes "h0"; more
		// than five remaining digits give null.
		int start = 1;
		while (start < token.length() - 1 && token.charAt(start) == '0') start++;
		String number = token.substring(start);
		return number.length() <= 5 ? token.charAt(0) + number : null;
	}

	private static boolean isWordChar(char value) {
		return value >= 'a' && value <= 'z' || value >= '0' && value <= '9' || value == '_';
	}

	/**
	 * Without a key this is a plain substring search. With a key, it looks for the letter not
	 * preceded by a word char and followed by digits with no word char after them, then compares
	 * those digits with leading zeros removed. So "h123" matches "h0123" but not "h1234" or
	 * "xh123". The result is {start, end} in text, or null.
	 */
	private static int[] find(String text, String needle, String key, int from) {
		if (key == null) {
			int index = text.indexOf(needle, from);
			return index < 0 ? null : new int[]{index, index + needle.length()};
		}
		char letter = key.charAt(0);
		String number = key.substring(1);
		while ((from = text.indexOf(letter, from)) >= 0) {
			if (from > 0 && isWordChar(text.charAt(from - 1))) {
				from++;
				continue;
			}
			int start = from + 1, end = start;
			while (end < text.length() && text.charAt(end) >= '0' && text.charAt(end) <= '9') end++;
			if (end == start || end < text.length() && isWordChar(text.charAt(end))) {
				from++;
				continue;
			}
			while (start < end - 1 && text.charAt(start) == '0') start++;
			if (end - start == number.length() && text.regionMatches(start, number, 0, number.length()))
				return new int[]{from, end};
			from++;
		}
		return null;
	}

	/**
	 * The window starts 350 chars before the match and runs to start + 1300 or the match end,
	 * whichever is later, capped at MAX_EXCERPT chars and at the text end; for example, start 1000
	 * and end 1010 give chars 650 to 2300. Both ends are nudged inward so that no surrogate pair
	 * is split.
	 */
	private static String excerpt(String text, int start, int end) {
		int slice = Math.max(0, start - 350), stop = Math.min(text.length(), Math.max(end, Math.min(start + 1300, slice + MAX_EXCERPT)));
		if (stop - slice > MAX_EXCERPT) stop = slice + MAX_EXCERPT;
		if (slice > 0 && Character.isLowSurrogate(text.charAt(slice))) slice++;
		if (stop < text.length() && stop > 0 && Character.isHighSurrogate(text.charAt(stop - 1))) stop--;
		return text.substring(slice, stop).trim();
	}

	private static IllegalArgumentException invalid() {
		return new IllegalArgumentException("자료 검색 조건이나 저장된 자료를 확인해 주세요.");
	}

	// Folded text with maps from each folded char back to the source range and UTF-8 byte offsets.
	static final class MappedText {
		final String text;
		final int[] starts, ends, byteOffsets;

		/**
		 * starts and ends are indexed by folded char and hold the source char range of the code
		 * point each came from. byteOffsets is indexed by source char, holds the UTF-8 byte offset
		 * from the start of the chunk, and has one extra entry for the total; for "aé" it is {0,
		 * 1, 3}.
		 */
		MappedText(String source, Map<Integer, String> cache) {
			StringBuilder builder = new StringBuilder(source.length());
			int[] start = new int[Math.max(16, source.length() * 3)];
			int[] end = new int[start.length], bytes = new int[source.length() + 1];
			int mappedLength = 0, byteLength = 0;
			for (int p = 0; p < source.length(); ) {
				int ch = source.codePointAt(p), next = p + Character.charCount(ch);
				// The UTF-8 length is computed from the code point value, and both chars of a
				// surrogate pair get the pair's starting byte offset.
				int characterBytes = ch < 0x80 ? 1 : ch < 0x800 ? 2 : ch < 0x10000 ? 3 : 4;
				bytes[p] = byteLength;
				if (next - p == 2) bytes[p + 1] = byteLength;
				bytes[next] = byteLength += characterBytes;
				String value = fold(ch, cache);
				builder.append(value);
				// Capacity starts at three folded chars per source char and at least doubles
				// whenever a fold produces more.
				if (mappedLength + value.length() > start.length) {
					int capacity = Math.max(mappedLength + value.length(), start.length * 2);
					start = Arrays.copyOf(start, capacity);
					end = Arrays.copyOf(end, capacity);
				}
				for (int i = 0; i < value.length(); i++, mappedLength++) {
					start[mappedLength] = p;
					end[mappedLength] = next;
				}
				p = next;
			}
			text = builder.toString();
			starts = Arrays.copyOf(start, mappedLength);
			ends = Arrays.copyOf(end, mappedLength);
			byteOffsets = bytes;
		}
	}
}
