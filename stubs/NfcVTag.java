// Stand-in for an ISO 15693 (NfcV) book tag, as there is no NFC device here; see the class comment.
package stubs;

import android.nfc.ErrorCodes;
import android.nfc.INfcTag;
import android.nfc.Tag;
import android.nfc.TransceiveResult;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;

import org.robolectric.annotation.Implements;

import java.util.Arrays;

/**
 * Stand-in for an ISO 15693 (NfcV) library book tag, as there is no NFC device here. It takes the
 * place of the phone's tag service behind android.nfc.Tag, so that NfcV.get(tag).connect() and
 * transceive() reach it: a UID, memory blocks, AFI and EAS state, answering the commands the app
 * sends (read single block, write AFI, NXP set/reset EAS) as a tag would. A command for another
 * UID or maker gets no answer (the read fails); an unknown command gets the error response; a tag
 * taken away from the phone can't be connected. Tests that use it add NfcVTag.RealTagTechnology to
 * their shadows.
 */
public class NfcVTag extends INfcTag.Default {
    /**
     * Robolectric's own shadow of BasicTagTechnology fakes connect() and close() without asking the
     * tag service; this empty one lets the real android.nfc code run, down to this tag.
     */
    @Implements(className = "android.nfc.tech.BasicTagTechnology")
    public static class RealTagTechnology {
    }

    private static final byte NXP = 0x04;

    public final byte[] uid;
    public final byte[][] blocks;
    public byte afi = 0x07;
    public boolean eas = true;
    public boolean present = true;

    /** uid as sent over the air, least significant byte first */
    public NfcVTag(byte[] uid, byte[][] blocks) {
        this.uid = uid;
        this.blocks = blocks;
    }

    /** The Tag a phone hands to the app in EXTRA_TAG when it finds this tag. */
    public Tag toTag() {
        Bundle extras = new Bundle();
        extras.putByte("respflags", (byte) 0);
        extras.putByte("dsfid", (byte) 0);
        return new Tag(uid, new int[] { TagTechnology.NFC_V }, new Bundle[] { extras }, 1, 0, this);
    }

    @Override
    public boolean isTagUpToDate(long cookie) {
        return true;
    }

    @Override
    public boolean isPresent(int handle) {
        return present;
    }

    @Override
    public int connect(int handle, int technology) {
        if (!present) return ErrorCodes.ERROR_CONNECT;
        return technology == TagTechnology.NFC_V ? ErrorCodes.SUCCESS : ErrorCodes.ERROR_NOT_SUPPORTED;
    }

    @Override
    public TransceiveResult transceive(int handle, byte[] request, boolean raw) {
        if (!present) return new TransceiveResult(TransceiveResult.RESULT_TAGLOST, null);
        byte[] response = answer(request);
        return response == null ? new TransceiveResult(TransceiveResult.RESULT_FAILURE, null)
                : new TransceiveResult(TransceiveResult.RESULT_SUCCESS, response);
    }

    /** request: flags, command, [maker code for custom commands 0xA0-0xDF], [UID when addressed], parameters */
    private byte[] answer(byte[] request) {
        if (request.length < 2) return null;
        int command = request[1] & 0xFF;
        int at = 2;
        if (command >= 0xA0 && command <= 0xDF) {
            if (request.length < 3 || request[2] != NXP) return null;
            at = 3;
        }
        if ((request[0] & 0x20) != 0) {
            if (request.length < at + uid.length || !Arrays.equals(uid, Arrays.copyOfRange(request, at, at + uid.length))) return null;
            at += uid.length;
        }
        switch (command) {
            case 0x20: // read single block
                if (request.length <= at) return error(0x0F);
                int block = request[at] & 0xFF;
                if (block >= blocks.length) return error(0x10);
                byte[] response = new byte[blocks[block].length + 1];
                System.arraycopy(blocks[block], 0, response, 1, blocks[block].length);
                return response;
            case 0x27: // write AFI
                if (request.length <= at) return error(0x0F);
                afi = request[at];
                return new byte[] { 0 };
            case 0xA2: // set EAS
                eas = true;
                return new byte[] { 0 };
            case 0xA3: // reset EAS
                eas = false;
                return new byte[] { 0 };
            default:
                return error(0x01);
        }
    }

    private static byte[] error(int code) {
        return new byte[] { 0x01, (byte) code };
    }
}
