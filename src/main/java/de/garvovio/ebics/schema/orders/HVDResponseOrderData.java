package de.garvovio.ebics.schema.orders;

import de.garvovio.ebics.schema.Base64Element;
import de.garvovio.ebics.schema.BooleanElement;
import de.garvovio.ebics.schema.EbicsElement;
import de.garvovio.ebics.schema.IntegerElement;
import de.garvovio.ebics.schema.types.DataDigest;

import java.util.ArrayList;
import java.util.List;

/**
 * The state of one order waiting for signatures (HVD): the hash of its data, the text shown to a
 * signer (the display file), its size and its signers so far.
 */
public class HVDResponseOrderData extends EbicsElement {

	private static final long serialVersionUID = 1L;

	private DataDigest dataDigest;
	private Base64Element displayFile;
	private BooleanElement orderDataAvailable;
	private IntegerElement orderDataSize;
	private BooleanElement orderDetailsAvailable;
	@Xml("SignerInfo")
	private final List<SignerInfo> signers = new ArrayList<>();

	protected HVDResponseOrderData() {
	}

	public HVDResponseOrderData(DataDigest dataDigest, Base64Element displayFile, boolean orderDataAvailable,
			IntegerElement orderDataSize, boolean orderDetailsAvailable, List<SignerInfo> signers) {
		this.dataDigest = dataDigest;
		this.displayFile = displayFile;
		this.orderDataAvailable = BooleanElement.getInstance(orderDataAvailable);
		this.orderDataSize = orderDataSize;
		this.orderDetailsAvailable = BooleanElement.getInstance(orderDetailsAvailable);
		this.signers.addAll(signers);
	}

	public DataDigest getDataDigest() {
		return dataDigest;
	}

	public Base64Element getDisplayFile() {
		return displayFile;
	}

	public IntegerElement getOrderDataSize() {
		return orderDataSize;
	}
}
