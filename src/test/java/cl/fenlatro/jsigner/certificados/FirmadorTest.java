/*
 * Exercises Firmador's signing, verification and key and certificate loading against one JKS
 * keystore and PEM files that hold the same key pair and certificate. cargarKeyStore runs once
 * before any test and fills the static ks, privada and publica fields. Every test then uses those
 * fields as signing or verification keys, or as reference values for equality. Tests check round
 * trips that sign with the key from one source and verify with another. They also check the
 * defaults applied when an algorithm or type argument is null or empty, and the exceptions raised
 * for a wrong password or a file with the wrong kind of content.
 */
package cl.fenlatro.jsigner.certificados;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.spec.InvalidKeySpecException;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Pruebas de Firmador, con el KeyStore JKS de src/test/resources y sus llaves
 * y certificado en archivos PEM.
 */
public class FirmadorTest {

	/**
	 * The keystore password and the key password differ, so a test can pass one where the other is
	 * expected and expect a failure.
	 */
	private static final String KS_PASSWORD = "almacen123";
	private static final String ALIAS = "firmador";
	private static final String PASSWORD = "llave456";
	/**
	 * getBytes() uses the platform default charset, which is enough here because signing and
	 * verifying see the same bytes within one run.
	 */
	private static final byte[] DATOS = "datos a firmar".getBytes();

	private static final File KEYSTORE = archivo("firmador.jks");
	private static final File PRIVADA = archivo("privada.pem");
	private static final File PUBLICA = archivo("publica.pem");
	private static final File CERTIFICADO = archivo("certificado.pem");

	private static KeyStore ks;
	private static PrivateKey privada;
	private static PublicKey publica;

	/**
	 * The path is relative and resolves against the JVM working directory, so the tests must run
	 * from the project root.
	 */
	private static File archivo(String nombre) {
		return new File("src/test/resources", nombre);
	}

	/**
	 * The stream is closed in finally even when load fails. The store opens with KS_PASSWORD, but
	 * the key under ALIAS needs PASSWORD.
	 */
	@BeforeClass
	public static void cargarKeyStore() throws Exception {
		ks = KeyStore.getInstance("JKS");
		FileInputStream ksIn = new FileInputStream(KEYSTORE);
		try {
			ks.load(ksIn, KS_PASSWORD.toCharArray());
		} finally {
			ksIn.close();
		}
		privada = (PrivateKey) ks.getKey(ALIAS, PASSWORD.toCharArray());
		// The reference public key is taken from the alias's certificate, so the PEM tests prove
		// the files match the keystore entry.
		publica = ks.getCertificate(ALIAS).getPublicKey();
	}

	@Test
	public void firmarYValidarConLlavePublica() throws Exception {
		byte[] firma = Firmador.firmar(privada, "SHA256withRSA", DATOS);

		assertTrue(Firmador.validar(publica, "SHA256withRSA", DATOS, firma));
		// The same signature over altered data must fail, so validar checks content and does not
		// accept any signature.
		assertFalse(Firmador.validar(publica, "SHA256withRSA", "datos alterados".getBytes(), firma));
	}

	@Test
	public void validarConCertificadoDelKeyStore() throws Exception {
		byte[] firma = Firmador.firmar(privada, "SHA256withRSA", DATOS);

		assertTrue(Firmador.validar(ks, ALIAS, "SHA256withRSA", DATOS, firma));
		assertFalse(Firmador.validar(ks, ALIAS, "SHA256withRSA", "datos alterados".getBytes(), firma));
		// An alias absent from the keystore yields false rather than an exception.
		assertFalse(Firmador.validar(ks, "otro", "SHA256withRSA", DATOS, firma));
	}

	@Test
	public void leerLlavePrivadaDesdeArchivo() throws Exception {
		PrivateKey llave = Firmador.getPrivateKeyfromFile(PRIVADA, "RSA");

		byte[] firma = Firmador.firmar(llave, "SHA256withRSA", DATOS);
		assertTrue(Firmador.validar(publica, "SHA256withRSA", DATOS, firma));
	}

	@Test
	public void leerLlavePublicaDesdeArchivo() throws Exception {
		assertEquals(publica, Firmador.getPublicKeyfromFile(PUBLICA, "RSA"));
	}

	@Test
	public void leerCertificadoDesdeArchivo() throws Exception {
		assertEquals(ks.getCertificate(ALIAS), Firmador.getCertificatefromFile(CERTIFICADO, "X.509"));
		assertEquals(publica, Firmador.getPublicKeyfromCertificate(CERTIFICADO, "X.509"));
	}

	@Test
	public void llavePublicaDesdeKeyStore() throws Exception {
		assertEquals(publica, Firmador.getPublicKeyfromKeyStore(KEYSTORE, KS_PASSWORD, "JKS", "RSA", ALIAS));
		assertEquals(publica, Firmador.getPublicKeyfromKeyStore(ks, "RSA", ALIAS));
		// Here an unknown alias yields null, whereas validar returns false for one.
		assertNull(Firmador.getPublicKeyfromKeyStore(ks, "RSA", "otro"));
	}

	@Test
	public void llavePrivadaDesdeKeyStore() throws Exception {
		assertEquals(privada, Firmador.getPrivateKeyfromKeyStore(KEYSTORE, KS_PASSWORD, "JKS", "RSA", ALIAS, PASSWORD));
		assertEquals(privada, Firmador.getPrivateKeyfromKeyStore(ks, "RSA", ALIAS, PASSWORD));
	}

	@Test
	public void algoritmoNuloOVacioUsaValoresPorDefecto() throws Exception {
		// A null algorithm is signed with the default, and explicit SHA1withRSA must verify the
		// result, so the default is SHA1withRSA.
		byte[] firma = Firmador.firmar(privada, null, DATOS);
		assertTrue(Firmador.validar(publica, "SHA1withRSA", DATOS, firma));
		firma = Firmador.firmar(privada, "SHA1withRSA", DATOS);
		// An empty algorithm on the verifying side must also resolve to SHA1withRSA.
		assertTrue(Firmador.validar(publica, "", DATOS, firma));

		// Null and empty key algorithms must still read these RSA key files and give keys equal to
		// the keystore's.
		assertEquals(privada, Firmador.getPrivateKeyfromFile(PRIVADA, null));
		assertEquals(privada, Firmador.getPrivateKeyfromFile(PRIVADA, ""));
		assertEquals(publica, Firmador.getPublicKeyfromFile(PUBLICA, null));
		assertEquals(publica, Firmador.getPublicKeyfromFile(PUBLICA, ""));
	}

	@Test
	public void tipoNuloOVacioUsaValoresPorDefecto() throws Exception {
		// A null or empty keystore type and key algorithm must still open this JKS store and its
		// RSA keys.
		assertEquals(publica, Firmador.getPublicKeyfromKeyStore(KEYSTORE, KS_PASSWORD, null, null, ALIAS));
		assertEquals(privada, Firmador.getPrivateKeyfromKeyStore(KEYSTORE, KS_PASSWORD, "", "", ALIAS, PASSWORD));

		Certificate cert = ks.getCertificate(ALIAS);
		assertEquals(cert, Firmador.getCertificatefromFile(CERTIFICADO, null));
		assertEquals(cert, Firmador.getCertificatefromFile(CERTIFICADO, ""));
	}

	@Test
	public void passwordIncorrectoLanzaUnrecoverableKeyException() {
		// Giving the keystore password as the key password must fail, because the two passwords
		// differ.
		assertThrows(UnrecoverableKeyException.class,
				() -> Firmador.getPrivateKeyfromKeyStore(ks, "RSA", ALIAS, KS_PASSWORD));
	}

	@Test
	public void archivoSinLlaveValidaLanzaExcepcion() {
		// Each file is fed to the wrong reader: a certificate PEM is not a private key, and a
		// private key PEM is not a public key.
		assertThrows(InvalidKeySpecException.class, () -> Firmador.getPrivateKeyfromFile(CERTIFICADO, "RSA"));
		assertThrows(InvalidKeySpecException.class, () -> Firmador.getPublicKeyfromFile(PRIVADA, "RSA"));
	}

}
