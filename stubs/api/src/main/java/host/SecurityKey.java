// Stands in for a WebAuthn security key (a device) and the browser around it: it makes the credential JSON that the
// add-ons' WebAuthn script posts, a new P-256 credential (attestation "none") or a login signed with its key.
package host;

import com.fasterxml.jackson.dataformat.cbor.CBORFactory;
import com.fasterxml.jackson.dataformat.cbor.CBORGenerator;
import com.fasterxml.jackson.dataformat.cbor.databind.CBORMapper;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.spec.ECGenParameterSpec;
import java.util.Arrays;
import java.util.Base64;
import java.util.Map;

import org.json.JSONObject;

public class SecurityKey {

    private static final Base64.Encoder B64 = Base64.getUrlEncoder().withoutPadding();

    private final byte[] id;
    private final KeyPair key;

    public SecurityKey(String id) throws Exception {
        this.id = id.getBytes(StandardCharsets.UTF_8);
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(new ECGenParameterSpec("secp256r1"));
        key = generator.generateKeyPair();
    }

    /** The credential id, base64url. */
    public String getId() {
        return B64.encodeToString(id);
    }

    /** A new credential for the relying party, answering the server's challenge (base64) from a page of origin. */
    public String register(String rpId, String challenge, String origin) throws Exception {
        return credential(rpId, challenge, origin, true);
    }

    /** A login with this key, answering the server's challenge (base64) from a page of origin. */
    public String login(String rpId, String challenge, String origin) throws Exception {
        return credential(rpId, challenge, origin, false);
    }

    private String credential(String rpId, String challenge, String origin, boolean create) throws Exception {
        byte[] clientData = new JSONObject().put("type", create ? "webauthn.create" : "webauthn.get")
                .put("challenge", B64.encodeToString(Base64.getDecoder().decode(challenge))).put("origin", origin)
                .toString().getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream authData = new ByteArrayOutputStream();
        authData.write(MessageDigest.getInstance("SHA-256").digest(rpId.getBytes(StandardCharsets.UTF_8)));
        // The signature counter is the same 1 on every registration and login here, whereas a
        // security key that keeps a counter raises it on each use; the flags set user presence
        // only, never user verification.
        authData.write(new byte[] {(byte) (create ? 0x41 : 0x01), 0, 0, 0, 1});
        JSONObject response = new JSONObject().put("clientDataJSON", B64.encodeToString(clientData));
        if (create) {
            authData.write(new byte[16]);
            authData.write(new byte[] {0, (byte) id.length});
            authData.write(id);
            byte[] point = key.getPublic().getEncoded();
            CBORGenerator cose = new CBORFactory().createGenerator(authData);
            cose.writeStartObject(null, 5);
            cose.writeFieldId(1);
            cose.writeNumber(2);
            cose.writeFieldId(3);
            cose.writeNumber(-7);
            cose.writeFieldId(-1);
            cose.writeNumber(1);
            cose.writeFieldId(-2);
            cose.writeBinary(Arrays.copyOfRange(point, point.length - 64, point.length - 32));
            cose.writeFieldId(-3);
            cose.writeBinary(Arrays.copyOfRange(point, point.length - 32, point.length));
            cose.writeEndObject();
            cose.close();
            response.put("attestationObject", B64.encodeToString(new CBORMapper().writeValueAsBytes(
                    Map.of("fmt", "none", "attStmt", Map.of(), "authData", authData.toByteArray()))));
        } else {
            Signature signature = Signature.getInstance("SHA256withECDSA");
            signature.initSign(key.getPrivate());
            signature.update(authData.toByteArray());
            signature.update(MessageDigest.getInstance("SHA-256").digest(clientData));
            response.put("authenticatorData", B64.encodeToString(authData.toByteArray()));
            response.put("signature", B64.encodeToString(signature.sign()));
        }
        return new JSONObject().put("id", getId()).put("rawId", getId()).put("type", "public-key").put("response", response).toString();
    }
}
