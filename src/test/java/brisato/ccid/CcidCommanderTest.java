package brisato.ccid;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import brisato.hw.SimulatedReader;

import java.util.Arrays;

import org.junit.Test;

public class CcidCommanderTest {
    private final SimulatedReader device = new SimulatedReader();
    private final ExampleReader reader = new ExampleReader(device.maxMessageLength);
    private final byte[] data = new byte[300];
    private final int[] len = new int[1];
    private final byte[] status = new byte[1];
    private final byte[] error = new byte[2];

    private int powerOn() {
        return reader.powerOnCard(device, (byte) 0, (byte) 0, data, len);
    }

    @Test
    public void powerOnReadsTheAtr() {
        assertEquals(0, powerOn());
        assertArrayEquals(device.atr, Arrays.copyOf(data, len[0]));
    }

    @Test
    public void powerOffLeavesTheCardPresentAndOff() {
        powerOn();
        assertEquals(0, reader.powerOffCard(device, (byte) 0));
        assertEquals(0, reader.getSlotStatus(device, (byte) 0, status, error));
        assertEquals(1, status[0]);
    }

    @Test
    public void slotStatusTellsActivePresentAndAbsent() {
        assertEquals(0, reader.getSlotStatus(device, (byte) 0, status, error));
        assertEquals(1, status[0]);
        powerOn();
        assertEquals(0, reader.getSlotStatus(device, (byte) 0, status, error));
        assertEquals(0, status[0]);
        device.cardPresent = false;
        assertEquals(0, reader.getSlotStatus(device, (byte) 0, status, error));
        assertEquals(2, status[0]);
    }

    @Test
    public void chainedApduSendsAndReceivesInBlocks() {
        powerOn();
        byte[] apdu = new byte[5 + 120];
        apdu[4] = 120;
        for (int i = 5; i < apdu.length; i++) {
            apdu[i] = (byte) i;
        }
        assertEquals(0, reader.transmitChainedApdu(device, (byte) 0, apdu, apdu.length, data, len, 0));
        assertEquals(122, len[0]);
        assertArrayEquals(Arrays.copyOfRange(apdu, 5, 125), Arrays.copyOf(data, 120));
        assertEquals((byte) 0x90, data[120]);
        assertEquals(0, data[121]);
    }

    @Test
    public void parametersAreReadAndSet() {
        powerOn();
        byte[] protocol = new byte[1];
        assertEquals(0, reader.getParameters(device, (byte) 0, data, len, protocol));
        assertEquals(5, len[0]);
        byte[] t1 = {0x11, 0x10, 0x00, 0x4D, 0x00, 0x20, 0x00};
        protocol[0] = 1;
        assertEquals(0, reader.transmitApdu(device, (byte) 0, t1, t1.length, data, len, protocol));
        assertEquals(0, reader.getParameters(device, (byte) 0, data, len, protocol));
        assertEquals(1, protocol[0]);
        assertArrayEquals(t1, Arrays.copyOf(data, len[0]));
        byte[] block = new byte[260];
        assertEquals(0, new ExampleReader(300).transmitApdu(device, (byte) 0, block, block.length, data, len, protocol));
        assertEquals(260, len[0]);
    }

    @Test
    public void escapeReturnsTheReadersAnswer() {
        byte[] command = {0x01, 0x02, 0x03};
        assertEquals(0, reader.sendEscape(device, (byte) 0, command, 3, data, len));
        assertArrayEquals(command, Arrays.copyOf(data, len[0]));
        int[] needed = new int[1];
        assertEquals(8, reader.sendEscape(device, (byte) 0, new byte[4], 4, new byte[2], needed));
        assertEquals(4, needed[0]);
    }

    @Test
    public void messageLinkPowersOffAndReadsStatus() {
        powerOn();
        assertEquals(0, reader.powerOffViaLink(device));
        assertEquals(0, reader.getSlotStatusViaLink(device, status, error));
        assertEquals(1, status[0]);
    }

    @Test
    public void missingOrUnpoweredCardIsReported() {
        byte[] apdu = {0, (byte) 0xB0, 0, 0, 0};
        assertEquals(17, reader.transmitChainedApdu(device, (byte) 0, apdu, 5, data, len, 0));
        assertEquals(0x41FE, reader.getLastStatus());
        device.cardPresent = false;
        assertEquals(5, powerOn());
        assertEquals(0x42FE, reader.getLastStatus());
        assertEquals(5, reader.transmitChainedApdu(device, (byte) 0, apdu, 5, data, len, 0));
    }

    @Test
    public void timeExtensionIsWaitedOut() {
        device.timeExtensions = 1;
        assertEquals(0, powerOn());
        assertArrayEquals(device.atr, Arrays.copyOf(data, len[0]));
    }

    @Test
    public void wrongMessageTypeIsAFormatFault() {
        SimulatedReader wrong = new SimulatedReader() {
            @Override
            public int Rx(byte[] buf, int[] size) {
                int rc = super.Rx(buf, size);
                buf[0] = (byte) 0x84;
                return rc;
            }
        };
        assertEquals(1, reader.powerOnCard(wrong, (byte) 0, (byte) 0, data, len));
        assertEquals(1, reader.getSlotStatus(wrong, (byte) 0, status, error));
        assertEquals(1, reader.getParameters(wrong, (byte) 0, data, len, new byte[1]));
        assertEquals(1, reader.sendEscape(wrong, (byte) 0, new byte[1], 1, data, new int[1]));
        assertEquals(1, reader.powerOffViaLink(wrong));
    }
}
