/*
 * Connects stored bank settings, a bank user record and a security token to the EBICS client
 * interfaces, and runs downloads, uploads, user locking and key initialisation over one
 * EbicsSession. The worker acts as both partner and user of its own session, while the anonymous
 * bank object inside it reads and writes the bank's public keys, expected key digests and HPD
 * parameters in the settings record. Downloads pass each network failure to the shared Retry
 * object, first while starting the transfer and then chunk by chunk. Uploads are sent once, and a
 * failure after the transfer has started is wrapped in TransmittedException. Before changing the
 * settings or the user, several steps reload both from the database with refreshEntities, and
 * afterwards they persist both with save.
 */
package de.garvovio.banking.core;

import de.garvovio.banking.Messages;
import de.garvovio.banking.api.BankUtils;
import de.garvovio.banking.api.KeyUtil;
import de.garvovio.banking.api.Util;
import de.garvovio.banking.bank.SecurityToken;
import de.garvovio.banking.database.vo.BankSettings;
import de.garvovio.banking.database.vo.BankUser;
import de.garvovio.bcs.appetizer.HIALetter;
import de.garvovio.bcs.core.OrderNumber;
import de.garvovio.bcs.core.YYMMDD;
import de.garvovio.ebics.client.CertificateAsKey;
import de.garvovio.ebics.client.DifferingKeyDigestException;
import de.garvovio.ebics.client.EbicsBank;
import de.garvovio.ebics.client.EbicsPartner;
import de.garvovio.ebics.client.EbicsSession;
import de.garvovio.ebics.client.EbicsUser;
import de.garvovio.ebics.client.FileTransfer;
import de.garvovio.ebics.client.FrenchTransfer;
import de.garvovio.ebics.client.KeyManagement;
import de.garvovio.ebics.client.LocalIOException;
import de.garvovio.ebics.client.SendTransferState;
import de.garvovio.ebics.client.TransferState;
import de.garvovio.ebics.schema.Base64Element;
import de.garvovio.ebics.schema.h003.FDLOrderParams;
import de.garvovio.ebics.schema.h003.FULOrderParams;
import de.garvovio.ebics.schema.h005.RestrictedServiceType;
import de.garvovio.ebics.schema.orders.GenericOrderParams;
import de.garvovio.ebics.schema.orders.HPDResponseOrderData;
import de.garvovio.ebics.schema.request.OrderID;
import de.garvovio.ebics.schema.request.OrderType;
import de.garvovio.ebics.schema.request.Product;
import de.garvovio.ebics.schema.response.EbicsException;
import de.garvovio.ebics.schema.response.InternalErrorException;
import de.garvovio.ebics.schema.response.InvalidOrderDataFormatException;
import de.garvovio.ebics.schema.signature.X509Data;
import de.garvovio.ebics.schema.types.AuthenticationPubKeyInfo;
import de.garvovio.ebics.schema.types.AuthenticationVersion;
import de.garvovio.ebics.schema.types.EncryptionPubKeyInfo;
import de.garvovio.ebics.schema.types.EncryptionVersion;
import de.garvovio.ebics.schema.types.Parameter;
import de.garvovio.ebics.schema.types.ProtocolVersion;
import de.garvovio.ebics.schema.types.SignatureVersion;
import de.garvovio.io.ContentFactory;
import de.garvovio.security.jce.Provider;
import de.garvovio.util.HexTool;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;

public class EbicsWorker implements EbicsPartner, EbicsUser {
	/**
	 * Order Type: upload File
	 */
	public static final String FUL = "FUL";
	/**
	 * Order Type: download File
	 */
	public static final String FDL = "FDL";

	/**
	 * Shared by all downloads of this worker. It is reset at the start of each fetch and handed
	 * every IOException that is not rethrown. The fetch loops only end when a state is obtained or
	 * chunking finishes, so Retry must throw to stop them.
	 */
	private Retry retry = new Retry();

	/**
	 * Replaced by a fresh database copy in refreshEntities and nextOrderID, so an instance passed
	 * in by the caller can become stale.
	 */
	private BankUser bankUser;
	
	/**
	 * Reloaded by bank id in refreshEntities, which swaps this reference for a new object.
	 */
	private BankSettings settings;
	private final EbicsSession session;
	/**
	 * One-shot check for sign: compared once against the next digest, then cleared.
	 */
	private byte[] verifyDigest;
	private SecurityToken securityToken;
	/**
	 * When null, differing key digests are never accepted, even if skipHashValuesDialog is true.
	 */
	private final IAcceptHashes acceptHashes;
	private boolean skipHashValuesDialog = false;
	/**
	 * While non-null, sign returns these bytes for every request and ignores the digest. It stays
	 * in effect until it is set to null through setPregeneratedSignatur.
	 */
	private byte[] pregeneratedSignatur;
	
	public void setSkipHashValuesDialog(boolean skipHashValuesDialog) {
		this.skipHashValuesDialog = skipHashValuesDialog;
	}

	/**
	 * Exposes the settings record as the bank side of the session; its methods read the outer
	 * settings field, which refreshEntities can replace.
	 */
	private final EbicsBank bank = new EbicsBank() {

		// Concatenates the raw bytes of every certificate choice in list order and returns the hex
		// of their SHA-256. A null or empty list hashes zero bytes. A null X509Data, or any
		// failure while hashing, gives null.
		private String getHashFromCert(X509Data data) {
			
			if (data != null) {
				try {
					List<X509Data.Choice> list = data.getChoices();
					ByteArrayOutputStream bout = new ByteArrayOutputStream();
					if (list != null) {
						for (X509Data.Choice choice : list) {
							Base64Element b = choice.getX509Certificate();			
							if (b != null) {
								bout.write(b.getValue());
							}
						}
					}
					MessageDigest digest = MessageDigest.getInstance("SHA-256");
					byte[] hash = digest.digest(bout.toByteArray());
					return HexTool.toHex(hash);					
				} catch (Exception e) {
				}
								
			}
			return null;
		}
		
		@Override
		public void setBankKeys(ProtocolVersion protocolVersion, EncryptionPubKeyInfo encInfo, byte[] encrDigest, AuthenticationPubKeyInfo authInfo, byte[] authDigest) throws DifferingKeyDigestException, InvalidOrderDataFormatException {
			// Reloads before the comparison so the expected digests are current.
			refreshEntities();
			boolean hashValuesOK = false;
			EncryptionVersion version = encInfo.getEncryptionVersion();
			AuthenticationVersion version2 = authInfo.getAuthenticationVersion();
			RSAPublicKey encrKey = encInfo.getPublicKey();
			RSAPublicKey authKey = authInfo.getPublicKey();
			String eString = HexTool.toHex(encrDigest);
			String xString = HexTool.toHex(authDigest);
			String eExpected;
			// E001 selects the E001 expectation; every other encryption version uses the E002 one.
			// The same split applies to X001/X002 below.
			if (EncryptionVersion.E001.equals(version)) {
				eExpected = settings.getExpectedDigestE001();
			} else {
				eExpected = settings.getExpectedDigestE002();
			}
			String xExpected;
			if (AuthenticationVersion.X001.equals(version2)) {
				xExpected = settings.getExpectedDigestX001();
			} else {
				xExpected = settings.getExpectedDigestX002();
			}
			boolean eWrong = false;
			boolean xWrong = false;
			// A digest is only checked when the received key differs from the stored key for this
			// protocol version and an expectation is configured. A bank's first key with no
			// expectation passes unchecked. The check uses startsWith, so a stored expectation
			// "AB12" matches a received "AB12CD...".
			if (!EbicsSession.verifyNewKey(encrKey, getEncrKey(protocolVersion)) && eExpected != null && eExpected.length() > 0) {
				//the complete certificates are compared because the digest could not match even thought the keys are the same 
				eWrong = !eString.startsWith(eExpected);
				if (eWrong){
					// On mismatch, the certificate hash is tried. When it exists it replaces the
					// digest, so a later save stores the certificate hash as the new expectation.
					String certString = getHashFromCert(encInfo.getX509Data());
					if (certString != null) {
						//fallback to certificate based comparison additionaly using tolerant comparison
						eWrong = !certString.startsWith(eExpected);
						eString = certString;
						encrDigest = HexTool.fromHex(certString);
					}
					
				}
			}
			if (!EbicsSession.verifyNewKey(authKey, getAuthKey(protocolVersion)) && xExpected != null && xExpected.length() > 0) {
				//the complete certificates are compared because the digest could not match even thought the keys are the same 
				xWrong = !xString.startsWith(xExpected);
				if (xWrong) {
					String certString = getHashFromCert(authInfo.getX509Data());
					if (certString != null) {
						//fallback to certificate based comparison additionaly using tolerant comparison
						xWrong = !certString.startsWith(xExpected);
						xString = certString;
						authDigest = HexTool.fromHex(certString);
					}
				}
			}
			// A mismatch can only be accepted through acceptHashes, silently when the dialog is
			// skipped, otherwise by its answer.
			if (eWrong || xWrong) {
				hashValuesOK = false;
				if (acceptHashes != null) {
					if (skipHashValuesDialog) {
						hashValuesOK = true;
					}else {
						hashValuesOK = acceptHashes.accept(version, eString, eExpected, version2, xString, xExpected);
					}
				}
				if (!hashValuesOK) {
					// When both sides differ, only the encryption mismatch is passed to
					// compareDigestsString.
					if (eWrong){
						DifferingKeyDigestException.compareDigestsString(version.getValue(), eExpected, version.getValue(), encrDigest);					
					} else {
						DifferingKeyDigestException.compareDigestsString(version2.getValue(), xExpected, version2.getValue(), authDigest);					
					}
				}
			}
			// Keys are stored when the received protocol is H005 or newer, or when the configured
			// protocol is older than H005. An older-protocol response under an H005-or-newer
			// configuration is therefore checked but not stored.
			if (BankUtils.isProtocolH005OrNewer(protocolVersion) || !BankUtils.isProtocolH005OrNewer(settings.getProtocolVersion())) {
				if (EncryptionVersion.E001.equals(version)) {
					settings.setE001Key(getUpdatedKeyVo(settings.getE001Key(), encrKey));
					settings.setExpectedDigestE001(HexTool.toHex(encrDigest));
				} else {
					settings.setE002Key(getUpdatedKeyVo(settings.getE002Key(), encrKey));
					settings.setExpectedDigestE002(HexTool.toHex(encrDigest));
				}
				if (AuthenticationVersion.X001.equals(version2)) {
					settings.setX001Key(getUpdatedKeyVo(settings.getX001Key(), authKey));
					settings.setExpectedDigestX001(HexTool.toHex(authDigest));
				} else {
					settings.setX002Key(getUpdatedKeyVo(settings.getX002Key(), authKey));
					settings.setExpectedDigestX002(HexTool.toHex(authDigest));
				}
				// A user left in CREATED by initialize becomes READY once bank keys are stored.
				if (BankUser.UserState.CREATED.equals(bankUser.getState())) {
					bankUser.setState(BankUser.UserState.READY);
				}
				save();
			}
		}

		// Updates the existing record in place, or creates one, and saves it before returning.
		// Exponent and modulus are stored as BigInteger.toByteArray, in two's-complement form. The
		// certificate is set only for CertificateAsKey and is cleared otherwise.
		private de.garvovio.banking.database.vo.RSAPublicKey getUpdatedKeyVo(de.garvovio.banking.database.vo.RSAPublicKey vo, RSAPublicKey key) {
			if (vo == null) {
				vo = new de.garvovio.banking.database.vo.RSAPublicKey();
			}
			vo.setExponent(key.getPublicExponent().toByteArray());
			vo.setModulo(key.getModulus().toByteArray());
			vo.setCertificate(key instanceof CertificateAsKey ? ((CertificateAsKey)key).getCertificate() : null);
			vo.save();
			return vo;
		}

		@Override
		public java.security.interfaces.RSAPublicKey getEncrKey(ProtocolVersion pVersion) {
			de.garvovio.banking.database.vo.RSAPublicKey p;
			if (ProtocolVersion.H002.equals(pVersion)) {
				p = settings.getE001Key();
			} else {
				p = settings.getE002Key();				
			}
			if (p == null) {
				return null;
			}
			return getPublicKey(p.getExponent(), p.getModulo(), p.getCertificate());
		}

		@Override
		public java.security.interfaces.RSAPublicKey getAuthKey(ProtocolVersion pVersion) {
			de.garvovio.banking.database.vo.RSAPublicKey p;
			if (ProtocolVersion.H002.equals(pVersion)) {
				p = settings.getX001Key();
			} else {
				p = settings.getX002Key();
			}
			if (p == null) {
				return null;
			}
			return getPublicKey(p.getExponent(), p.getModulo(), p.getCertificate());
		}
		
		// A stored certificate takes precedence over exponent and modulus. It returns null when
		// neither a certificate nor both numbers exist.
		private RSAPublicKey getPublicKey(byte[] exp, byte[] mod, byte[] cert) {
			RSAPublicKey keyFromCert = cert != null ? new CertificateAsKey(cert) : null;
			if (keyFromCert != null) {
				return keyFromCert;
			} else {
				if(mod != null && exp != null) {
					try {
						return Provider.buildKey(mod, exp);
					} catch(GeneralSecurityException ge) {
						throw new RuntimeException("Wrong security setup", ge);
					}
				} else {
					return null;
				}
			}
		}

		@Override
		public String getHostId() {
			return settings.getHostId();
		}

		@Override
		public Date getTimestampBankParameters() {
			return settings.getBankParametersTime();
		}

		@Override
		public HPDResponseOrderData getBankParameters() {
			return getHpdResponseOrderData(settings);
		}
	
		@Override
		public void setBankParameters(Date timestamp, HPDResponseOrderData bankParameters) {
			if (bankParameters == null) {
				return;
			}
			try {
				ByteArrayOutputStream bout = new ByteArrayOutputStream();
				ObjectOutputStream oout = new ObjectOutputStream(bout);
				oout.writeObject(bankParameters);
				oout.close();
				refreshEntities();
				settings.setBankParameters(bout.toByteArray());
				settings.setBankParametersTime(new java.sql.Timestamp(timestamp.getTime()));
				save();
			} catch(IOException nb) {
				//ignore
			}
		}

		@Override
		public URL getURL() {
			try {
				return new URL(settings.getUrl());
			} catch (MalformedURLException mal) {
				throw new RuntimeException("Invalid URL found", mal);
			}
		}

		@Override
		public ProtocolVersion getProtocolVersion() {
			if (settings.getProtocolVersion() == null || settings.getProtocolVersion().length() == 0) {
				return ProtocolVersion.H004;
			} else {
				return ProtocolVersion.getInstance(settings.getProtocolVersion());
			}
		}
			
	};
	
	/**
	 * Creates the worker and its EBICS session. Throws an exception if the
	 * security token has transport keys but new keys are required for the
	 * configured protocol version.
	 *  
	 * @param settings
	 * @param bankUser
	 * @param sm
	 * @param product
	 * @param acceptHashes
	 * @param logDir
	 * @throws IOException
	 */
	public EbicsWorker(BankSettings settings, BankUser bankUser, SecurityToken sm, Product product, IAcceptHashes acceptHashes, File logDir) throws IOException {
		this.settings = settings;		
		this.bankUser = bankUser;
		this.acceptHashes = acceptHashes;
		this.securityToken = sm;
		// The session is built before the key check, so it exists even when the constructor then
		// throws.
		session = new EbicsSession(this);
		String protocolVersion = settings.getProtocolVersion();
		if (sm.hasTransportKeys() && KeyUtil.newKeysRequired(bankUser, protocolVersion)) {
			String message = "You have to create new keys for the bank "+settings.getDisplayName()+" (ID = "+ settings.getBankId() +") since the protocol version has been changed to "+settings.getProtocolVersion()+".";
			throw new IOException(message);
		}
		session.setProtocolVersion(ProtocolVersion.getInstance(protocolVersion));
		// Logging is enabled only when a directory is given.
		if (logDir != null) {
			session.setLog(logDir, true);
		}
		if (product != null) {
			session.setProduct(product);
		}
	}
		
	/**
	 * Fetches a file for the given BTD service type. 
	 * @param dest Receives the downloaded data
	 * @param serviceType BTD service type
	 * @throws EbicsException Thrown from the Ebics server
	 * @throws IOException Thrown by the outlet or the transfer
	 */
	public void fetchFile30(OutputStream dest, RestrictedServiceType serviceType, YYMMDD from, YYMMDD to) throws EbicsException, IOException {
		fetchFile(dest, serviceType, null, from, to);
	}

	public void fetchFile(OutputStream dest, String orderType, YYMMDD from, YYMMDD to) throws EbicsException,	IOException {
		fetchFile(dest, null, orderType, from, to);
	}
	
	/**
	 * Starts the transfer by service type when one is given, otherwise by order type. It then
	 * pulls chunks into dest.
	 */
	private void fetchFile(OutputStream dest, RestrictedServiceType serviceType, String orderType, YYMMDD from, YYMMDD to) throws EbicsException,	IOException {
		FileTransfer ft = new FileTransfer(session);
		TransferState ts = null;
		// Reset so failures of an earlier fetch do not count against this one.
		retry.reset();
		do {
			try {
				if (serviceType != null) {
					ts = ft.fetchFile30(serviceType, from, to, dest);
				} else {
					ts = ft.fetchIterating(new OrderType(orderType), from, to, dest);
				}
			} catch (LocalIOException | DifferingKeyDigestException lioe) {
				//connection fine, but not able to write, permanent failure, throw exception up
				throw lioe;
			} catch (IOException ioe) {
				retry.retry(ioe);
			}
		} while(ts == null);
		// After a retried failure, again keeps its previous value true, so the same step is
		// requested again; the loop only stops when nextChunk returns false.
		boolean again = true;
		do {
			try {
				again = ft.nextChunk(ts);
			} catch (LocalIOException | DifferingKeyDigestException lioe) {
				throw lioe;
			} catch (IOException ioe) {
				retry.retry(ioe);
			}
		} while(again);
	}
	
	/**
	 * Fetches a file with an FDL order. 
	 * @param dest Receives the downloaded data
	 * @param orderParams FDL order parameters
	 * @throws EbicsException Thrown from the Ebics server
	 * @throws IOException Thrown by the outlet or the transfer
	 */
	public void fetchFDL(OutputStream dest, FDLOrderParams orderParams) throws EbicsException, IOException {
		// The same two-loop retry scheme as fetchFile, over a FrenchTransfer started with FDL
		// parameters.
		FrenchTransfer ft = new FrenchTransfer(session);
		TransferState ts = null;
		retry.reset();
		do {
			try {
				ts = ft.fetchFDL(orderParams, dest);
			} catch (LocalIOException | DifferingKeyDigestException lioe) {
				//connection fine, but not able to write, permanent failure, throw exception up
				throw lioe;
			} catch (IOException ioe) {
				retry.retry(ioe);
			}
		} while(ts == null);
		
		boolean again = true;
		do {
			try {
				again = ft.nextChunk(ts);
			} catch (LocalIOException | DifferingKeyDigestException lioe) {
				throw lioe;
			} catch (IOException ioe) {
				retry.retry(ioe);
			}
		} while(again);
	}

	/**
	 * Resets the security token acquired previously.
	 *
	 */
	public void setSecurityToken(SecurityToken sm) {
		this.securityToken = sm;
	}
	
	public String lockUserWithExistingSignature() throws IOException, EbicsException {
		// The stored signature is left in pregeneratedSignatur, so sign returns it for the lock
		// order and for every later signing request.
		pregeneratedSignatur = bankUser.getLockUserSignature();
		if (pregeneratedSignatur == null) {
			throw new IOException("No locking signature for this user.");
		}		
		return lockUser();
	}
	
	public void setPregeneratedSignatur(byte[] signature) {
		pregeneratedSignatur = signature;
	}
	
	public String lockUser() throws IOException, EbicsException {
		// The state is set to LOCKED only after lockAccess returns. The finally block saves even
		// on failure, which keeps any order number that was already advanced. A null order ID is
		// returned as an empty string.
		KeyManagement km = new KeyManagement(session);
		try {
			OrderID id = km.lockAccess();
			bankUser.setState(BankUser.UserState.LOCKED);
			return id == null ? "" : id.getValue();			
		} finally {
			save();
		}
	}
	
	/**
	 * @param in
	 * @param serviceType
	 * @param signer
	 * @return the order ID
	 * @throws IOException
	 * @throws EbicsException
	 */
	public String sendFile30(ContentFactory in, String localFilename, RestrictedServiceType serviceType, EbicsWorker[] signer,
			boolean transportOnly, String additionalInfo)	throws IOException, EbicsException {
		return sendFile(in, localFilename, serviceType, null, signer, transportOnly, false, additionalInfo);
	}

	/**
	 * @param in
	 * @param orderType
	 * @param signer
	 * @return the order ID
	 * @throws IOException
	 * @throws EbicsException
	 */
	public String sendFile(ContentFactory in, String localFilename, String orderType, EbicsWorker[] signer,
			boolean transportOnly, String additionalInfo)	throws IOException, EbicsException {
		return sendFile(in, localFilename, null, orderType, signer, transportOnly, false, additionalInfo);
	}
	
	/**
	 * @param in
	 * @param serviceType
	 * @param orderType
	 * @param signer
	 * @param uploadFilename If true then the order parameters are filled with the filename
	 *                 of the uploaded file.
	 * @return the order ID
	 * @throws IOException
	 * @throws EbicsException
	 */
	public String sendFile(ContentFactory in, String localFilename, RestrictedServiceType serviceType, String orderType,
				EbicsWorker[] signer, boolean transportOnly, boolean uploadFilename, String additionalInfo)
		throws IOException, EbicsException {
		FileTransfer ft = new FileTransfer(session);
		// The workers are copied into an EbicsUser array for the transfer. A null signer array
		// fails here.
		EbicsUser[] ebicsSigner = new EbicsUser[signer.length];
		System.arraycopy(signer, 0, ebicsSigner, 0, signer.length);
		SendTransferState state;
		// The service-type path ignores orderType and uploadFilename.
		if (serviceType != null) {
			state = ft.sendFile30(in, localFilename, serviceType, ebicsSigner, transportOnly, additionalInfo);
		} else {
			GenericOrderParams orderParams = null;
			// Only with uploadFilename are order parameters created, holding a single FILENAME
			// entry with localFilename; otherwise none are sent.
			if (uploadFilename) {
				orderParams = new GenericOrderParams();
				orderParams.getParameters().add(new Parameter(GenericOrderParams.FILENAME, new Parameter.Value(localFilename)));
			}
			state = ft.sendFile(in, localFilename, new OrderType(orderType), null, ebicsSigner, transportOnly, orderParams, additionalInfo);
		}
		// There is no retry for uploads. A failure while chunking is wrapped with the order type
		// and the transfer state; on the service-type path the order type is null.
		try {
			while(ft.nextChunk(state)) {
			}
		} catch (IOException io) {
			throw new TransmittedException(orderType, state, io);
		} catch (InternalErrorException ebicsInternalError) {
			throw new TransmittedException(orderType, state, ebicsInternalError);
		}
		return state.getOrderID().getValue();
	}
	
	/**
	 * upload file on the order of the bank
	 * @param in
	 * @param fileType
	 * @param orderParams
	 * @param signer
	 * @param transportOnly
	 * @return the order ID
	 * @throws IOException
	 * @throws EbicsException
	 */
	public String sendFUL(ContentFactory in, String localFilename, String fileType, FULOrderParams orderParams, EbicsWorker[] signer,
								boolean transportOnly)
		throws IOException, EbicsException {
		// Uploads with FUL parameters. fileType serves only as the label of a wrapped failure, and
		// InternalErrorException is not wrapped here.
		FrenchTransfer ft = new FrenchTransfer(session);
		EbicsUser[] ebicsSigner = new EbicsUser[signer.length];
		System.arraycopy(signer, 0, ebicsSigner, 0, signer.length);
		SendTransferState state = ft.sendFUL(in, localFilename, orderParams, null, ebicsSigner, transportOnly);
		try {
			while(ft.nextChunk(state)) {
			}
		} catch (IOException io) {
			throw new TransmittedException(fileType, state, io);
		}
		return state.getOrderID().getValue();
	}
	
	@Override
	public RSAPublicKey getEncrPubKey() {
		return securityToken.getEncrPubKey();
	}

	@Override
	public EbicsBank getBank() {
		return bank;
	}

	@Override
	public String getPartnerID() {
		return settings.getCustomerId();
	}

	@Override
	public synchronized String nextOrderID(String orderType)
	{
		if (bankUser == null) {
			throw new RuntimeException("No bankUser, no ordernumber!");
		}
		if (bankUser.getId() != null) {
			bankUser = BankUser.findById(bankUser.getId());
		}
		String next = "A000";
		if (bankUser.getOrderNumber() != null) {
			next = OrderNumber.next(bankUser.getOrderNumber());
		}
		bankUser.setOrderNumber(next);
		if (bankUser.getId() != null) {
			bankUser.save();
		}
		return next;
	}

	@Override
	public byte[] authenticate(byte[] digest) {
		return securityToken.authenticate(digest);
	}

	@Override
	public byte[] decrypt(byte[] encryptedKey) throws IllegalBlockSizeException,
			BadPaddingException {
		return securityToken.decrypt(encryptedKey);
	}

	@Override
	public EbicsPartner getPartner() {
		return this;
	}

	@Override
	public String getSecurityMedium() {
		return securityToken.getSecurityMedium();
	}

	@Override
	public String getUserID() {
		return bankUser.getDefaultUser();
	}

	@Override
	public SignatureVersion getSignatureVersion() {
		return SignatureVersion.getInstance(bankUser.getSignatureVersion());
	}

	public ProtocolVersion getProtocolVersion() {
		return ProtocolVersion.getInstance(settings.getProtocolVersion());
	}
	
	@Override
	public byte[] sign(byte[] digest, String filename, Date fileDate, String orderType) {
		if (pregeneratedSignatur != null) {
			return pregeneratedSignatur;
		}
		// A digest that differs from the expected one fails with the file name. A match clears the
		// expectation, so later digests go unchecked.
		if (verifyDigest != null) {
			if (!Arrays.equals(digest, verifyDigest)) {
				throw new RuntimeException(MessageFormat.format(Messages.getString("EbicsWorker.fileModification"), filename));
			}
			verifyDigest = null;
		}
		return securityToken.getSignature(bankUser.getDefaultUser(), digest, filename, fileDate, orderType);
	}

	public void setVerifyDigest(byte[] digest) {
		this.verifyDigest = digest;
	}
		
	/**
	 * Do an initialize step, signing PDFs are written to keyDir
	 * 
	 * @return true if ini letter has been send
	 * @throws IOException Signals errors to write the ini letter 
	 */
	public boolean initialize(File keyDir, Locale locale) throws GeneralSecurityException, IOException, EbicsException {
		// The date is taken once and printed on the letter.
		String userId = getUserID();
		Date iniDate = new Date();
		KeyManagement km = new KeyManagement(session);
		refreshEntities();
		RSAPublicKey sigKey = securityToken.getSigPubKey();
		// Without a signature key nothing is sent and false is returned.
		if (sigKey == null) {
			return false;
		}
		RSAPublicKey authKey = securityToken.getAuthPubKey();
		RSAPublicKey encrKey = securityToken.getEncrPubKey();
		List<X509Certificate> sigCerts =securityToken.getSigCerts();
		List<X509Certificate> encrCerts = securityToken.getEncrCerts();
		List<X509Certificate> authCerts = securityToken.getAuthCerts();
		SignatureVersion sigVersion = getSignatureVersion();
		// INI goes out before HIA. Either call can throw before the state changes.
		km.sendINI(sigVersion, sigKey, sigCerts);
		km.sendHIA(encrKey, encrCerts, authKey, authCerts);
		// CREATED marks keys as sent; setBankKeys later moves the user to READY.
		bankUser.setState(BankUser.UserState.CREATED);
		save();
		File iniPdf = getINILetter(keyDir, settings);
		if (!iniPdf.getParentFile().exists()) {
			iniPdf.getParentFile().mkdirs();
		}
		
		FileOutputStream fout = new FileOutputStream(iniPdf);
		try {
		// With signature certificates the letter shows the first certificate of each list, so the
		// encryption and authentication lists must also be non-empty.
		if (sigCerts != null && sigCerts.size() > 0) {
			HIALetter.printINIandHIA(fout, bank.getHostId(), getPartnerID(), userId, sigVersion.getValue(), sigCerts.get(0), session.getEncryptionHandler().getVersion(), encrCerts.get(0), session.getAuthenticationHandler().getVersion(), authCerts.get(0), iniDate, locale);
		} else if ("https://authsrv.conet24.com/ebics/EbicsServlet".equals(getBank().getURL().toExternalForm()) &&				
				"AUTHOSER".equals(getBank().getHostId()) && AUTHSERV_AUTHKEY != null && AUTHSERV_ENCKEY != null) {
			HIALetter.printINIandHIA(fout, settings.getDisplayName(), bank.getHostId(), getPartnerID(), userId, bankUser.getUser().getName(), sigVersion.getValue(), sigKey, session.getEncryptionHandler().getVersion(),AUTHSERV_ENCKEY, session.getAuthenticationHandler().getVersion(), AUTHSERV_AUTHKEY, iniDate, locale);
		} else {
			HIALetter.printINIandHIA(fout, settings.getDisplayName(), bank.getHostId(), getPartnerID(), userId, bankUser.getUser().getName(), sigVersion.getValue(), sigKey, session.getEncryptionHandler().getVersion(), encrKey, session.getAuthenticationHandler().getVersion(), authKey, iniDate, locale);
		}
		} finally {
			fout.close();
		}
		// The letter is attached to the user record and saved.
		bankUser.setIniLetter(iniPdf);
		bankUser.save();
		return true;
	}
	
	public EbicsSession getEbicsSession() {
		return session;
	}
	
	/**
	 * Only records that have ids are reloaded; unsaved ones are kept as they are.
	 */
	private void refreshEntities() {
		if (settings != null && settings.getBankId() != null) {
			settings = BankSettings.getById(settings.getBankId());
		}
		if (bankUser != null && bankUser.getId() != null) {
			 bankUser = BankUser.findById(bankUser.getId());
		}
	}
	
	/**
	 * Requires settings to be non-null; the user is optional.
	 */
	private void save() {
		settings.save();
		if (bankUser != null) {
			bankUser.save();
		}
	}
			
	/**
	 * Letter bytes stored on the user are written to a temporary file named from the user ID and
	 * the unique id. Without stored bytes, the path in the user's key directory is returned
	 * instead, whether that file exists or not.
	 */
	public static File getINILetter(BankUser forBankUser) throws IOException {
		if (forBankUser.getIniLetter() != null) {
			String userID = forBankUser.getDefaultUser() != null ? forBankUser.getDefaultUser() : "";
			File iniFile = Util.createTempFile("INI_" + userID + getUniqueId(forBankUser.getBank()) + "_", "pdf", true);
			try (FileOutputStream fileOutputStream = new FileOutputStream(iniFile)){
				fileOutputStream.write(forBankUser.getIniLetter());
			}
			return iniFile;			
		}
		return getINILetter(Util.getKeyDirectory(forBankUser.getUser()), forBankUser.getBank());
	}
	
	/**
	 * With no key directory a temporary file is created; otherwise the path is "<uniqueId>.pdf" in
	 * keyDir, so bank id 5 gives "4.pdf". The file itself is not created here.
	 */
	public static File getINILetter(File keyDir, BankSettings settings) {
		if (keyDir == null) {
			try {
				return Util.createTempFile("INI_" + getUniqueId(settings), "pdf", true);
			} catch (IOException e) {
				throw new RuntimeException("Failed to create tmp file for INI letter: " + e.getMessage());
			}
		}
		return new File(keyDir, getUniqueId(settings) + ".pdf");
	}
	
	/**
	 * Returns the id used to name the INI letter file: the bank id minus one,
	 * or "null" if there is no bank id.
	 * @param settings
	 * @return
	 */
	public static String getUniqueId(BankSettings settings) {
		if (settings == null || settings.getBankId() == null) {
			return "null";
		}
		// Bank id 1 yields "0".
		return String.valueOf(settings.getBankId().intValue() - 1);
	}
	
	/**
	 * Replacing the Retry affects the next fetch only, since each fetch resets the object it finds
	 * here.
	 */
	public Retry getRetry() {
		return retry;
	}

	public void setRetrys(Retry retry) {
		this.retry = retry;
	}

	/**
	 * Reads the bytes written by setBankParameters. Any failure, including a class mismatch, gives
	 * null, as does a record without parameters.
	 */
	public static HPDResponseOrderData getHpdResponseOrderData(BankSettings settings) {
		byte[] s = settings.getBankParameters();
		if (s == null) {
			return null;
		}
		ByteArrayInputStream bin = new ByteArrayInputStream(s);
		try {
			ObjectInputStream oin = new ObjectInputStream(bin);
			return (HPDResponseOrderData) oin.readObject();
		} catch (Throwable nb) {
		}
		return null;
	}

	/**
	 * Receives the hex digests as received and as expected. Returning true lets setBankKeys store
	 * the new keys and their digests.
	 */
	public static interface IAcceptHashes {
		public boolean accept(EncryptionVersion encryptionVersion, String encryptionHash, String expectedEncryptionHash, AuthenticationVersion authenticationVersion, String authenticationHash, String expectedAuthenticationHash);
	}

	/**
	 * Filled by the static initializer below. Both stay null if building fails, and initialize
	 * then prints the token's own keys.
	 */
	private static RSAPublicKey AUTHSERV_ENCKEY = null;
	private static RSAPublicKey AUTHSERV_AUTHKEY = null;
	static {
		try {
			AUTHSERV_ENCKEY = Provider.buildKey(new java.math.BigInteger("E47B04C5F95D431B9C66A29E6CF06FB4DA1A689514209692DF10E3A23325F58C25081AC29D3A83177FA9839F728F3D24DC4F241E061B7B8F5442B427C8321F2E1C18AB067327515209B88C022C5EF08396A5B02895924BA4F41A1D501684EEE99E3929D816B29C3B080095E399DD9F1B367685BC37F8687D854FAEB07C3D592C8C0B20F82999A6AF88AD28564F866C5E542E7A3073D89C48D84E64ACFFD1A2B8F7759C6B3207A199F41DD02581D6212AAA1D74DEBCC2A6AE202BA3990431492E9FDF101303727EB83B476A0EE2B60CE6AC3F307E540D66056155A647808691B92888A02F7CBCC9D54EF6A2E6E238FB89E036B4193229F434D08C311247E6D365",
					16), new java.math.BigInteger("010001", 16));
			AUTHSERV_AUTHKEY = Provider.buildKey(new java.math.BigInteger("8B8B8263BBB708B72ED128F2B3117C71E7FF91C7946D3A2B55888E5717737C7B9CC09961762812D3D8857CB9F4A27DC0D030EA046A80AA9E063136917C610BFFD334AEA6F5D72CC3D435C08ABBEB52BD79F53AF83DBEFF62680D3FE74D323CCC9793281855DCF82623A44107F841680A6398E2DFA31D0F695BC8D7BF4CBF6841E377C3533A3FE21E9DD82043BD4ED268CB9F01C0833ED6A4727EBE5B70DB939F2A8B304F1406BD2CA05C2D26533C8BB7E68F949109816252EF2F697FAF16DACF76926BB5527B4F5770C87F543D14611FA5DBEC71D58253A9F34CDBEA9A043F4CE56F2416C0D5DEEED8D1BA9CE1FCF6BEC641EACD51B6648C9A768E70D717913D",
					16), new java.math.BigInteger("010001", 16));
		} catch (Exception e) {
		}
	}	
}
