// The phone's part: a Robolectric shadow of NfcF's transport (android.nfc.tech.BasicTagTechnology)
// that plays the FeliCa card whose image was presented with the Tag's id. It answers the frames
// that NfcF.transceive carries (length byte first): Polling 0x00, Search Service Code 0x0A,
// Request System Code 0x0C and Read Without Encryption 0x06 of one block.
package phone;

import android.nfc.TagLostException;
import android.nfc.tech.TagTechnology;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;

@Implements(className = "android.nfc.tech.BasicTagTechnology")
public class ShadowFelicaTag {

	public static final byte[] PMM = {0x01, 0x20, 0x22, 0x04, 0x27, 0x67, 0x4E, (byte) 0xFF};

	private static final class Session {
		final CardImage card;
		CardImage.CardSystem selected;
		int commands;

		Session(CardImage card) {
			this.card = card;
			this.selected = card.systems.get(0);
		}
	}

	private static final Map<String, Session> cards = new HashMap<>();

	@RealObject
	private Object realTech;
	private boolean connected;

	/** Puts the card in the field: tags whose id is its IDm reach it, from its first command on. */
	public static synchronized void present(CardImage card) {
		cards.put(Arrays.toString(card.idm), new Session(card));
	}

	@Resetter
	public static synchronized void reset() {
		cards.clear();
	}

	@Implementation
	protected void connect() throws IOException {
		connected = true;
	}

	@Implementation
	protected void close() {
		connected = false;
	}

	@Implementation
	protected boolean isConnected() {
		return connected;
	}

	@Implementation
	protected byte[] transceive(byte[] data, boolean raw) throws IOException {
		if (!connected) {
			throw new IllegalStateException("Call connect() first!");
		}
		Session session;
		synchronized (ShadowFelicaTag.class) {
			session = cards.get(Arrays.toString(((TagTechnology) realTech).getTag().getId()));
		}
		if (session == null) {
			throw new TagLostException("Tag was lost.");
		}
		synchronized (session) {
			if (session.card.lostAfter >= 0 && session.commands >= session.card.lostAfter) {
				throw new TagLostException("Tag was lost.");
			}
			session.commands++;
			byte[] answer = answer(session, data);
			if (answer == null) {
				throw new IOException("Transceive failed");
			}
			return answer;
		}
	}

	/** The card's answer to one frame, or null where a card stays silent. */
	private static byte[] answer(Session s, byte[] frame) {
		byte[] idm = s.card.idm;
		int command = frame[1] & 0xFF;
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		if (command == 0x00) {
			// Polling: 0xFF in either byte of the system code matches any value.
			int hi = frame[2] & 0xFF;
			int lo = frame[3] & 0xFF;
			s.selected = null;
			for (CardImage.CardSystem system : s.card.systems) {
				if ((hi == 0xFF || hi == system.code >> 8) && (lo == 0xFF || lo == (system.code & 0xFF))) {
					s.selected = system;
					break;
				}
			}
			if (s.selected == null) {
				return null;
			}
			body.write(PMM, 0, PMM.length);
			return frame(command + 1, idm, body);
		}
		if (frame.length < 10 || !Arrays.equals(idm, Arrays.copyOfRange(frame, 2, 10)) || s.selected == null) {
			return null;
		}
		switch (command) {
			case 0x0C:
				body.write(s.card.systems.size());
				for (CardImage.CardSystem system : s.card.systems) {
					body.write(system.code >> 8);
					body.write(system.code);
				}
				break;
			case 0x0A: {
				int index = (frame[10] & 0xFF) | ((frame[11] & 0xFF) << 8);
				int code = index < s.selected.services.size() ? s.selected.services.get(index) : 0xFFFF;
				body.write(code);
				body.write(code >> 8);
				break;
			}
			case 0x06: {
				// One service and one block: 2-byte element 0x8n bb, or 3-byte element 0x0n ll hh.
				int service = (frame[11] & 0xFF) | ((frame[12] & 0xFF) << 8);
				boolean shortElement = (frame[14] & 0x80) != 0;
				int number = shortElement ? frame[15] & 0xFF : (frame[15] & 0xFF) | ((frame[16] & 0xFF) << 8);
				byte[] block = s.selected.block(service, number);
				if (!s.selected.services.contains(service)) {
					body.write(0x01);
					body.write(0xA6); // illegal service code
				} else if (block == null) {
					body.write(0x01);
					body.write(0xA8); // illegal block number
				} else {
					body.write(0x00);
					body.write(0x00);
					body.write(1);
					body.write(block, 0, block.length);
				}
				break;
			}
			default:
				return null;
		}
		return frame(command + 1, idm, body);
	}

	private static byte[] frame(int code, byte[] idm, ByteArrayOutputStream body) {
		byte[] rest = body.toByteArray();
		byte[] out = new byte[2 + idm.length + rest.length];
		out[0] = (byte) out.length;
		out[1] = (byte) code;
		System.arraycopy(idm, 0, out, 2, idm.length);
		System.arraycopy(rest, 0, out, 2 + idm.length, rest.length);
		return out;
	}
}
