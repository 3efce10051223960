package cl.fenlatro.jsigner.certificados;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import biz.source_code.base64Coder.Base64Coder;

public class Firmador {

	/**
	 * Genera una firma, utilizando la llave privada dada, y los datos a firmar.
	 * 
	 * @param pKey PrivateKey, utilizado para firmar los datos.
	 * @param algoritmo String, que indica el algoritmo de la firma.
	 * @param toSign byte[], datos que se van a firmar.
	 * @return byte[], con la firma de los datos.
	 * @throws InvalidKeyException si la llave privada no es valida.
	 * @throws SignatureException no se puede generar la firma con los datos dado.
	 * @throws NoSuchAlgorithmException no se reconoce el algoritmo.
	 */
	public static byte[] firmar(PrivateKey pKey, String algoritmo, byte[] toSign) 
			throws InvalidKeyException, SignatureException, NoSuchAlgorithmException {
		if (algoritmo == null || algoritmo.length() <= 0) {
			algoritmo = "SHA1withRSA";
		}

		Signature dsa = Signature.getInstance(algoritmo);
		dsa.initSign(pKey);
		dsa.update(toSign);
		return dsa.sign();
	}

	/**
	 * Valida una firma, sobre los datos dados, utilizando el certificado
	 * (llave publica) que esta asociada al alias. 
	 * 
	 * @param ks KeyStore, donde se encuentra el certificado de la empresa.
	 * @param alias String, indica el alias con el cual esta guardado el certificado
	 * @param algoritmo String, indica el algoritmo con el cual se ha firmado
	 * @param datos byte[], datos que se han firmado.
	 * @param firma byte[], firma de los datos dados.
	 * @return boolean, <b>true</b> si la firma corresponde a los datos presentados,
	 * <b>false</b> si no, o si el alias no tiene certificado.
	 * @throws KeyStoreException si no se ha inicializado el KeyStore, primero.
	 * @throws InvalidKeyException si la clave no es valida.
	 * @throws NoSuchAlgorithmException el algoritmo no se ha encontrado.
	 * @throws SignatureException no se ha firmado bien
	 */
	public static boolean validar(KeyStore ks, String alias, String algoritmo, byte[] datos, byte[] firma) 
			throws KeyStoreException, InvalidKeyException, NoSuchAlgorithmException, SignatureException {
		Certificate cert = ks.getCertificate(alias);
		if (cert == null) {
			return false;
		}
		return validar(cert.getPublicKey(), algoritmo, datos, firma);
	}
	
	/**
	 * Valida una firma sobre los datos dados, utilizando la llave publica dada.
	 * Si no se indica algoritmo se usa "SHA1withRSA".
	 */
	public static boolean validar(PublicKey pKey, String algoritmo, byte[] datos, byte[] firma) 
			throws NoSuchAlgorithmException, InvalidKeyException, SignatureException {
		if (algoritmo == null || algoritmo.length() <= 0) {
			algoritmo = "SHA1withRSA";
		}
		
		Signature dsa = Signature.getInstance(algoritmo);
		dsa.initVerify(pKey);
		dsa.update(datos);
		return dsa.verify(firma);
	}

	/**
	 * Lee la llave privada desde un archivo en base64.
	 * 
	 * @param privKeyFile File, archivo que contiene la llave privada (los Bytes), codificados en base64.
	 * @param algoritmo String, indica el algoritmo con el cual fue codificada.
	 * @return PrivateKey, si se puede generar un llave privada, con los datos presentados y el algoritmo, sino genera una excepcion.
	 * @throws IOException si el archivo no se encuentra.
	 * @throws NoSuchAlgorithmException si el algoritmo no se reconoce.
	 * @throws InvalidKeySpecException si el archivo no esta codificado correctamente, o tiene un formato incorrecto.
	 */
	public static PrivateKey getPrivateKeyfromFile(File privKeyFile, String algoritmo) 
			throws IOException, NoSuchAlgorithmException, InvalidKeySpecException {
		BufferedReader in = new BufferedReader(new FileReader(privKeyFile));

		String encodedKey = "";
		String linea = "";
		try {
			while ((linea = in.readLine()) != null) {
				// se omiten las lineas de encabezado y pie ("-----BEGIN ...", "-----END ...")
				if (linea.length() > 0 && !linea.startsWith("-----")) {
					encodedKey += linea;
				}
			}
		} finally {
			in.close();
		}

		if (algoritmo == null || algoritmo.length() <= 0) {
			algoritmo = "RSA";
		}
		
		KeyFactory keyFactory = KeyFactory.getInstance(algoritmo);
		PKCS8EncodedKeySpec privSpec = new PKCS8EncodedKeySpec(Base64Coder.decode(encodedKey));
		return keyFactory.generatePrivate(privSpec);
	}

	/**
	 * Recupera la llave publica de file, que se supone contiene un llave publica en base64.
	 * 
	 * @param pubKeyFile File, archivo que contiene la llave publica, codificada en base64.
	 * @param algoritmo String, indica el algoritmo.
	 * @return PublicKey, si lee bien el archivo, sino genera una excepcion.
	 * @throws IOException si el archivo no se puede leer.
	 * @throws NoSuchAlgorithmException si el algoritmo no se reconoce.
	 * @throws InvalidKeySpecException si el archivo no tiene un formato correcto.
	 */
	public static PublicKey getPublicKeyfromFile(File pubKeyFile, String algoritmo) 
			throws IOException, NoSuchAlgorithmException, InvalidKeySpecException {
		BufferedReader in = new BufferedReader(new FileReader(pubKeyFile));

		String encodedKey = "";
		String linea = "";
		try {
			while ((linea = in.readLine()) != null) {
				// se omiten las lineas de encabezado y pie ("-----BEGIN ...", "-----END ...")
				if (linea.length() > 0 && !linea.startsWith("-----")) {
					encodedKey += linea;
				}
			}
		} finally {
			in.close();
		}

		if (algoritmo == null || algoritmo.length() <= 0) {
			algoritmo = "RSA";
		}
		
		KeyFactory keyFactory = KeyFactory.getInstance(algoritmo);
		X509EncodedKeySpec pubSpec = new X509EncodedKeySpec(Base64Coder.decode(encodedKey));
		return keyFactory.generatePublic(pubSpec);
	}

	/**
	 * Dado un certificado, recupera la llave publica.
	 * 
	 * @param pubKeyFile File, que se supone es un certificado.
	 * @param tipo String, indica el tipo de certificado.
	 * @return PublicKey, si se tiene acceso al archivo y al certificado.
	 * @throws IOException si el archivo no se puede leer.
	 * @throws CertificateException si ocurre algun problema al recuperar el 
	 * certificado.
	 */
	public static PublicKey getPublicKeyfromCertificate(File pubKeyFile, String tipo) 
			throws IOException, CertificateException {

		Certificate cert = getCertificatefromFile(pubKeyFile, tipo);
		return cert.getPublicKey();
	}

	/**
	 * Recupera una PublicKey, desde un KeyStore que contenga el certificado que esta 
	 * asociado con el alias dado.
	 * 
	 * @param keyStore File, que contiene los datos del KeyStore.
	 * @param ksPassword String, con el password del KeyStore.
	 * @param tipoKeyStore String, con el tipo de KeyStore (ej. "JKS").
	 * @param algoritmo String, indica el algorimo del certificado del KeyStore.
	 * @param alias String, indica el alias del certificado para el KeyStore.
	 * @return PublicKey, si puede recuperar la llave publica desde el KeyStore.
	 * @throws KeyStoreException si no se puede obtener el KeyStore.
	 * @throws NoSuchAlgorithmException si el algoritmo no existe.
	 * @throws CertificateException si hay problema con el certificado.
	 * @throws IOException si hay problema con el archivo que contiene el KeyStore.
	 * @throws UnrecoverableKeyException si la llave del certificado no es valida.
	 */
	public static PublicKey getPublicKeyfromKeyStore(File keyStore, String ksPassword,
			String tipoKeyStore, String algoritmo, String alias) 
			throws KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException, UnrecoverableKeyException {
		if (tipoKeyStore == null || tipoKeyStore.length() <= 0) {
			tipoKeyStore = "JKS";
		}
		KeyStore ks = KeyStore.getInstance(tipoKeyStore);
		FileInputStream ksIn = new FileInputStream(keyStore);
		try {
			ks.load(ksIn, ksPassword.toCharArray());
		} finally {
			ksIn.close();
		}
		
		return getPublicKeyfromKeyStore(ks, algoritmo, alias);
	}

	/**
	 * Recupera una PublicKey, desde un KeyStore que contenga el certificado que esta 
	 * asociado con el alias dado.
	 * 
	 * @param keyStore KeyStore, ya cargado, que contiene el certificado.
	 * @param algoritmo String, indica el algorimo del certificado del KeyStore.
	 * @param alias String, indica el alias del certificado para el KeyStore.
	 * @return PublicKey, si puede recuperar la llave publica desde el KeyStore,
	 * o null si el alias no tiene certificado.
	 * @throws KeyStoreException si no se ha inicializado el KeyStore.
	 * @throws NoSuchAlgorithmException si el algoritmo no existe.
	 * @throws CertificateException si hay problema con el certificado.
	 * @throws UnrecoverableKeyException si la llave del certificado no es valida.
	 */
	public static PublicKey getPublicKeyfromKeyStore(KeyStore keyStore, 
			String algoritmo, String alias) 
			throws KeyStoreException, NoSuchAlgorithmException, CertificateException, UnrecoverableKeyException {
		
		if (algoritmo == null || algoritmo.length() <= 0) {
			algoritmo = "RSA";
		}
		
		Certificate cert = keyStore.getCertificate(alias);
		if (cert == null) {
			return null;
		}
		return cert.getPublicKey();
	}

	/**
	 * Recupera una PrivateKey, desde un KeyStore que contenga el certificado que esta 
	 * asociado con el alias dado.
	 * 
	 * @param keyStore File, que contiene los datos del KeyStore.
	 * @param ksPassword String, con el password del KeyStore.
	 * @param tipoKeyStore String, con el tipo de KeyStore (ej. "JKS").
	 * @param algoritmo String, indica el algorimo del certificado del KeyStore.
	 * @param alias String, indica el alias del certificado para el KeyStore.
	 * @param password String, el password del alias del KeyStore.
	 * @return PrivateKey, si puede recuperar la llave privada desde el KeyStore.
	 * @throws KeyStoreException si no se puede obtener el KeyStore.
	 * @throws NoSuchAlgorithmException si el algoritmo no existe.
	 * @throws CertificateException si hay problema con el certificado.
	 * @throws IOException si hay problema con el archivo que contiene el KeyStore.
	 * @throws UnrecoverableKeyException si la llave del certificado no es valida.
	 */
	public static PrivateKey getPrivateKeyfromKeyStore(File keyStore, String ksPassword,
			String tipoKeyStore, String algoritmo, String alias, String password) 
			throws KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException, UnrecoverableKeyException {
		if (tipoKeyStore == null || tipoKeyStore.length() <= 0) {
			tipoKeyStore = "JKS";
		}
		KeyStore ks = KeyStore.getInstance(tipoKeyStore);
		FileInputStream ksIn = new FileInputStream(keyStore);
		try {
			ks.load(ksIn, ksPassword.toCharArray());
		} finally {
			ksIn.close();
		}
		
		return getPrivateKeyfromKeyStore(ks, algoritmo, alias, password);
	}

	/**
	 * Recupera una PrivateKey, desde un KeyStore que contenga el certificado que esta 
	 * asociado con el alias dado.
	 * 
	 * @param keyStore KeyStore, ya cargado, que contiene la llave.
	 * @param algoritmo String, indica el algorimo del certificado del KeyStore.
	 * @param alias String, indica el alias del certificado para el KeyStore.
	 * @param password String, el password del alias del KeyStore.
	 * @return PrivateKey, si puede recuperar la llave privada desde el KeyStore.
	 * @throws KeyStoreException si no se ha inicializado el KeyStore.
	 * @throws NoSuchAlgorithmException si el algoritmo no existe.
	 * @throws CertificateException si hay problema con el certificado.
	 * @throws UnrecoverableKeyException si la llave del certificado no es valida.
	 */
	public static PrivateKey getPrivateKeyfromKeyStore(KeyStore keyStore, String algoritmo, 
			String alias, String password)
			throws KeyStoreException, NoSuchAlgorithmException, CertificateException, UnrecoverableKeyException {
		
		if (algoritmo == null || algoritmo.length() <= 0) {
			algoritmo = "RSA";
		}
		
		return (PrivateKey) keyStore.getKey(alias, password.toCharArray());
	}

	/**
	 * Recupera el certificado desde un archivo.
	 * 
	 * @param certFile File, que contiene el certificado.
	 * @param tipo String, indica el tipo de certificado.
	 * @return Certificate, si puede recuperar el certificado.
	 * @throws IOException si no se puede leer el archivo.
	 * @throws CertificateException si hay problema al recuperar el certificado.
	 */
	public static Certificate getCertificatefromFile(File certFile, String tipo) 
			throws IOException, CertificateException {
		if (tipo == null || tipo.length() <= 0) {
			tipo = "x509";
		}
		CertificateFactory factory = CertificateFactory.getInstance(tipo);
		FileInputStream certIn = new FileInputStream(certFile);
		try {
			return factory.generateCertificate(certIn);
		} finally {
			certIn.close();
		}
	}

}
