package brisato.ccid;

import brisato.hw.SimulatedReader;

/** A reader class of the gate program, run against the simulated reader by its main. */
public class ExampleReader extends CcidCommander {

    public ExampleReader(int maxMessageLength) {
        setMaxMessageLength(maxMessageLength);
    }

    public static void main(String[] args) {
        SimulatedReader device = new SimulatedReader();
        ExampleReader reader = new ExampleReader(device.maxMessageLength);
        byte slot = 0;
        byte[] data = new byte[300];
        int[] len = new int[1];

        int rc = reader.powerOnCard(device, slot, (byte) 0, data, len);
        System.out.println("power on: " + rc + ", ATR " + hex(data, len[0]));

        byte[] status = new byte[1];
        byte[] error = new byte[2];
        rc = reader.getSlotStatus(device, slot, status, error);
        System.out.println("slot status: " + rc + ", bStatus " + status[0] + " (0 = card active)");

        byte[] apdu = new byte[105];
        apdu[1] = (byte) 0xD6;
        apdu[4] = 100;
        for (int i = 5; i < apdu.length; i++) {
            apdu[i] = (byte) i;
        }
        rc = reader.transmitChainedApdu(device, slot, apdu, apdu.length, data, len, 0);
        System.out.println("APDU of " + apdu.length + " bytes, in blocks of " + (device.maxMessageLength - 10) + ": " + rc
                + ", answer of " + len[0] + " bytes " + hex(data, len[0]));

        byte[] protocol = new byte[1];
        rc = reader.getParameters(device, slot, data, len, protocol);
        System.out.println("parameters: " + rc + ", protocol T=" + protocol[0] + ", " + hex(data, len[0]));

        len[0] = 0;
        rc = reader.sendEscape(device, slot, new byte[]{0x01, 0x02, 0x03}, 3, data, len);
        System.out.println("escape 01 02 03: " + rc + ", answer " + hex(data, len[0]));

        System.out.println("power off over the message link: " + reader.powerOffViaLink(device));

        byte[] record = {0x01, (byte) 0xC0, 0x3B, (byte) 0xC1, 0x0A, (byte) 0xB0, 0x30, 0x21, 0x07};
        CcidDescriptor descriptor = new CcidDescriptor();
        descriptor.loadDescriptor(record, record.length);
        System.out.println("descriptor record " + descriptor.getHexDump() + ": type " + descriptor.typeCode
                + ", sub " + descriptor.subCode + ", class " + descriptor.classCode + ", protocol "
                + descriptor.protocolCode + ", mode " + descriptor.modeFlag);

        System.out.println("genuine reader for product 0x9520: " + CcidDescriptor.verifyByCode(device, 0x9520));
    }

    private static String hex(byte[] data, int len) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < len; i++) {
            out.append(String.format("%02X", data[i]));
        }
        return out.toString();
    }
}
