package app.signing;

import pos.message.HexUtil;

import digest.Digest;
import mac.Mac;
import params.KeyParam;
import encoding.Codec;

public class SignatureHelper {
    /**
     * Signs the payload with a MAC keyed by the hex-encoded secret.
     */
    public static String computeSignature(String secretKeyStr, String payload){

        // Convert Hex secret to bytes
        byte[] secret = hexToBytes(secretKeyStr);

        // MAC over the digest, keyed with the secret
        Mac hmac = new Mac(new Digest(), 32);
        hmac.init(new KeyParam(secret));

        // Convert payload to bytes
        byte[] payloadBytes = HexUtil.decodeHexBytes(payload);

        // Allocate buffer for computed digest
        byte[] rsp_fingerprint = new byte[hmac.getMacSize()];
        hmac.update(payloadBytes, 0, payloadBytes.length);
        hmac.doFinal(rsp_fingerprint, 0);
        System.out.println("firma="+new String(Codec.encode(rsp_fingerprint)));

        return new String(Codec.encode(rsp_fingerprint));

    }



    /**
     * Two hex characters make one byte, high nibble first: "1f" gives 0x1F (31). The input must
     * have even length, or charAt(i+1) throws on the last character.
     */
    private static byte[] hexToBytes(String hexStr){
        int len = hexStr.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(hexStr.charAt(i), 16) << 4)
                    + Character.digit(hexStr.charAt(i+1), 16));
        }
        return data;
    }
}
