package nfc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import ext.lib.base.core.felica.command.NfcTagId;
import ext.lib.base.core.felica.command.ServiceCode;
import phone.Phone;
import phone.ShadowFelicaTag;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowFelicaTag.class)
public class NfcCardTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private NfcCard card(String image) throws Exception {
		File f = tmp.newFile();
		Files.write(f.toPath(), ("idm 0102030405060708\nsystem 0003\nservice 090F\nservice 008B\n"
				+ "block 090F 0 00112233445566778899AABBCCDDEEFF\nsystem FE00\nservice 564F\n" + image).getBytes());
		return new NfcCard(Phone.present(f.getPath()));
	}

	@Test
	public void tagIdOfWrongLengthIsRefused() {
		assertThrows(IllegalArgumentException.class, () -> new NfcTagId(null));
		assertThrows(IllegalArgumentException.class, () -> new NfcTagId(new byte[7]));
	}

	@Test
	public void readsSystemsServicesAndBlocks() throws Exception {
		NfcCard card = card("");
		card.poll(0xFFFF);
		assertArrayEquals(new byte[]{0, 3}, card.readSectors()[0].getBytes());
		assertArrayEquals(new byte[]{(byte) 0xFE, 0}, card.readSectors()[1].getBytes());
		ServiceCode[] services = card.readRecords();
		assertEquals(2, services.length);
		assertArrayEquals(new byte[]{0x0F, 0x09}, services[0].getBytes());
		assertEquals(0x33, card.authenticate(new ServiceCode(0x090F), (byte) 0).getData()[3]);
		assertNotEquals(0, card.authenticate(new ServiceCode(0x090F), (byte) 1).getStatus());
		card.poll(0xFE00);
		assertArrayEquals(new byte[]{0x4F, 0x56}, card.readRecords()[0].getBytes());
		assertThrows(NfcCardException.class, () -> card.poll(0x8008));
	}

	@Test
	public void lostCardFailsTheRead() throws Exception {
		NfcCard card = card("lost-after 1\n");
		card.poll(0xFFFF);
		assertThrows(NfcCardException.class, () -> card.readSectors());
	}
}
