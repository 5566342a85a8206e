// Stands in for the outside FeliCa library (nfc.NfcCard): FeliCa commands sent as real frames
// over android.nfc.tech.NfcF (each frame starts with its own length byte).
package nfc;

import android.nfc.Tag;
import android.nfc.tech.NfcF;
import android.os.Parcelable;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ext.lib.base.core.felica.APPDU;
import ext.lib.base.core.felica.command.NfcBlock;
import ext.lib.base.core.felica.command.NfcTagId;
import ext.lib.base.core.felica.command.ServiceCode;

public class NfcCard {

	private static final int POLLING = 0x00;
	private static final int READ_WITHOUT_ENCRYPTION = 0x06;
	private static final int SEARCH_SERVICE_CODE = 0x0A;
	private static final int REQUEST_SYSTEM_CODE = 0x0C;

	private final NfcF nfcF;
	private byte[] idm;

	/** tag: the android.nfc.Tag from the discovery intent. */
	public NfcCard(Parcelable tag) throws NfcCardException {
		nfcF = NfcF.get((Tag) tag);
		if (nfcF == null) {
			throw new NfcCardException("not a FeliCa tag");
		}
		idm = ((Tag) tag).getId();
	}

	/** Polling with a system code (0xFFFF: any); keeps the IDm the card answers with. */
	public void poll(int systemCode) throws NfcCardException {
		byte[] res = send(POLLING, null, new byte[]{(byte) (systemCode >> 8), (byte) systemCode, 0x00, 0x00}, 16);
		idm = Arrays.copyOfRange(res, 2, 10);
	}

	public NfcTagId getIdm() {
		return new NfcTagId(idm);
	}

	/** Request System Code: every system code of the card, each high byte first. */
	public NfcBlock[] requestSystemCodes() throws NfcCardException {
		byte[] res = send(REQUEST_SYSTEM_CODE, idm, new byte[0], 9);
		int count = res[10] & 0xFF;
		NfcBlock[] codes = new NfcBlock[count];
		for (int i = 0; i < count; i++) {
			codes[i] = new NfcBlock(Arrays.copyOfRange(res, 11 + 2 * i, 13 + 2 * i));
		}
		return codes;
	}

	/** Search Service Code over the polled system, up to the 0xFFFF end mark; area codes are passed over. */
	public ServiceCode[] searchServiceCodes() throws NfcCardException {
		List<ServiceCode> codes = new ArrayList<ServiceCode>();
		for (int index = 0; index <= 0xFFFF; index++) {
			byte[] res = send(SEARCH_SERVICE_CODE, idm, new byte[]{(byte) index, (byte) (index >> 8)}, 10);
			int code = (res[10] & 0xFF) | ((res[11] & 0xFF) << 8);
			if (code == 0xFFFF) {
				break;
			}
			if (res.length == 12) {
				codes.add(new ServiceCode(code));
			}
		}
		return codes.toArray(new ServiceCode[0]);
	}

	/** Read Without Encryption of one block of one service. */
	public APPDU readWithoutEncryption(ServiceCode serviceCode, byte block) throws NfcCardException {
		byte[] code = serviceCode.getBytes();
		byte[] res = send(READ_WITHOUT_ENCRYPTION, idm, new byte[]{1, code[0], code[1], 1, (byte) 0x80, block}, 10);
		int status = ((res[10] & 0xFF) << 8) | (res[11] & 0xFF);
		byte[] data = new byte[0];
		if (status == 0 && res.length >= 13 + 16) {
			data = Arrays.copyOfRange(res, 13, 13 + 16);
		}
		return new APPDU(status, data);
	}

	/**
	 * Sends one frame: length, command code, the IDm (when given) and the parameters. The answer
	 * must carry the command code plus one and at least minBody bytes after its code byte.
	 */
	private byte[] send(int command, byte[] target, byte[] params, int minBody) throws NfcCardException {
		ByteArrayOutputStream frame = new ByteArrayOutputStream();
		int length = 2 + (target == null ? 0 : target.length) + params.length;
		frame.write(length);
		frame.write(command);
		if (target != null) {
			frame.write(target, 0, target.length);
		}
		frame.write(params, 0, params.length);

		byte[] res;
		try {
			if (!nfcF.isConnected()) {
				nfcF.connect();
			}
			res = nfcF.transceive(frame.toByteArray());
		} catch (IOException e) {
			throw new NfcCardException("no answer to command " + command, e);
		}
		if (res == null || res.length < 2 + minBody || (res[1] & 0xFF) != command + 1) {
			throw new NfcCardException("bad answer to command " + command);
		}
		return res;
	}
}
