package de.garvovio.format.iso20022.pain00200103;

public class CustomerPaymentStatusReportV03 {
}
