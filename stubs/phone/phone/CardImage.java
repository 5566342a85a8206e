// The phone's part: reads a FeliCa card image file (stubs/cards/*.txt). One item a line, '#'
// starts a comment, hex in any case:
//   idm 0102030405060708            the 8-byte IDm, also the Tag id
//   system 0003                     starts a system; the lines below belong to it
//   service 090F                    a service code of that system
//   block 090F 0 <32 hex digits>    block N (decimal) of that service: 16 bytes
//   lost-after 5                    the card answers 5 commands, then is gone
package phone;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class CardImage {

	public static final class CardSystem {
		public final int code;
		public final List<Integer> services = new ArrayList<>();
		public final Map<String, byte[]> blocks = new HashMap<>();

		CardSystem(int code) {
			this.code = code;
		}

		/** Block number of a service, or null when the card has no such block. */
		public byte[] block(int service, int number) {
			return services.contains(service) ? blocks.get(service + ":" + number) : null;
		}
	}

	public byte[] idm;
	public final List<CardSystem> systems = new ArrayList<>();
	/** Commands answered before the card is lost; -1: never lost. */
	public int lostAfter = -1;

	public static CardImage read(String path) throws IOException {
		CardImage card = new CardImage();
		CardSystem system = null;
		int lineNo = 0;
		for (String line : Files.readAllLines(Paths.get(path), StandardCharsets.UTF_8)) {
			lineNo++;
			int hash = line.indexOf('#');
			String[] item = (hash < 0 ? line : line.substring(0, hash)).trim().split("\\s+");
			try {
				switch (item[0].toLowerCase()) {
					case "":
						break;
					case "idm":
						card.idm = hex(item[1], 8);
						break;
					case "system":
						system = new CardSystem(Integer.parseInt(item[1], 16));
						card.systems.add(system);
						break;
					case "service":
						system.services.add(Integer.parseInt(item[1], 16));
						break;
					case "block":
						system.blocks.put(Integer.parseInt(item[1], 16) + ":" + Integer.parseInt(item[2]), hex(item[3], 16));
						break;
					case "lost-after":
						card.lostAfter = Integer.parseInt(item[1]);
						break;
					default:
						throw new IllegalArgumentException("unknown item " + item[0]);
				}
			} catch (RuntimeException e) {
				throw new IOException(path + ":" + lineNo + ": " + e, e);
			}
		}
		if (card.idm == null || card.systems.isEmpty()) {
			throw new IOException(path + ": needs an idm and a system");
		}
		return card;
	}

	private static byte[] hex(String text, int length) {
		if (text.length() != length * 2) {
			throw new IllegalArgumentException(text + " is not " + length + " bytes");
		}
		byte[] bytes = new byte[length];
		for (int i = 0; i < length; i++) {
			bytes[i] = (byte) Integer.parseInt(text.substring(2 * i, 2 * i + 2), 16);
		}
		return bytes;
	}
}
