/*
 * Turns the parsed data groups of a driving licence into an EDLDocumentContent. The with methods
 * only store files; interpret then applies COM, DG1, DG5, the face group, DG11 and DG12 in that
 * order to one builder seeded from a base document. Later steps overwrite earlier values, as
 * DG11's place of birth does DG1's. Each step is skipped when its file is absent, and each catches
 * and logs its own exceptions, so one bad data group doesn't stop the rest.
 */
package nl.galtatia.mrtd;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import nl.galtatia.euedl.lds.COMFile;
import nl.galtatia.euedl.lds.CategoryInfo;
import nl.galtatia.euedl.lds.DG11File;
import nl.galtatia.euedl.lds.DG12File;
import nl.galtatia.euedl.lds.DG1File;
import nl.galtatia.euedl.lds.DG5File;
import nl.galtatia.euedl.lds.DocumentInfo;
import nl.galtatia.mrtd.model.EDLDocumentContent;
import nl.galtatia.mrtd.model.EDLDocumentContentBuilder;
import nl.galtatia.mrtd.model.FaceImage;
import nl.galtatia.mrtd.model.Image;

import org.jmrtd.lds.icao.DG2File;
import org.jmrtd.lds.iso19794.FaceInfo;

public final class EDLInterpreter {
	private static final Logger log = Logger.getLogger("nl.galtatia.mrtd");
	private EDLDocumentContentBuilder contentBuilder;
	/**
	 * Passed to InterpreterUtil.interpretFaceInfo for each face; constructors without this
	 * argument use true.
	 */
	private boolean lenient;

	private COMFile comFile;
	private DG1File dg1;
	private DG5File dg5;
	private DG2File dg2;
	private DG11File dg11;
	private DG12File dg12;

	public EDLInterpreter() {
		this(new EDLDocumentContent());
	}

	public EDLInterpreter(boolean lenient) {
		this(new EDLDocumentContent(), lenient);
	}

	public EDLInterpreter(EDLDocumentContent baseDocument) {
		this(baseDocument, true);
	}

	/**
	 * A null base document starts from an empty builder.
	 */
	public EDLInterpreter(EDLDocumentContent baseDocument, boolean lenient) {
		if(baseDocument == null) {
			this.contentBuilder = new EDLDocumentContentBuilder();
		} else {
			this.contentBuilder = new EDLDocumentContentBuilder(baseDocument);
		}
		this.lenient = lenient;
	}

	public EDLInterpreter withCOM(final COMFile comFile) {
		this.comFile = comFile;
		return this;
	}

	public EDLInterpreter withDG1(final DG1File dg1) {
		this.dg1 = dg1;
		return this;
	}

	public EDLInterpreter withDG5(final DG5File dg5) {
		this.dg5 = dg5;
		return this;
	}

	/**
	 * Stores the face data group, which interpretDG2 reads and logs as EF.DG6.
	 */
	public EDLInterpreter withDG6(final DG2File dg2) {
		this.dg2 = dg2;
		return this;
	}

	public EDLInterpreter withDG11(final DG11File dg11) {
		this.dg11 = dg11;
		return this;
	}

	public EDLInterpreter withDG12(final DG12File dg12) {
		this.dg12 = dg12;
		return this;
	}
	
	/**
	 * The builder is a field, so calling interpret again applies the stored files again to the
	 * same builder.
	 */
	public EDLDocumentContent interpret() {
		applyCOMFile();
		interpretDG1();
		interpretDG5();
		interpretDG2();
		interpretDG11();
		interpretDG12();
		return contentBuilder.build();
	}

	private void applyCOMFile() {
		if(comFile == null) { return; }
		contentBuilder = contentBuilder
				.withDataGroupNumbers(comFile.getDGNumbers())
				.withLDSVersion(comFile.getVersion());
	}

	private void interpretDG1() {
		if(dg1 == null) { return; }
		try {
			SimpleDateFormat yyyyMMdd = new SimpleDateFormat("yyyyMMdd");
			SimpleDateFormat ddMMyyyy = new SimpleDateFormat("ddMMyyyy");
			SimpleDateFormat ddMMyyyyDots = new SimpleDateFormat("dd.MM.yyyy");
			
			DocumentInfo doc = dg1.getDocumentInfo();
			String rawDOI = doc.getDOI();
			Date fullDateOfIssue = null;
			try {
				// Dates of issue and expiry are read as day, month and four-digit year, so
				// 01022030 parses to 1 February 2030; on failure the full date stays null but the
				// raw string is still reordered.
				fullDateOfIssue = ddMMyyyy.parse(rawDOI);
			} catch (ParseException pe) {
				log.log(Level.WARNING, "Parse error in date of issue", pe);
			}
			String isoDOI = InterpreterUtil.reverseOrderEDLDate(rawDOI);
			
			String rawDOE = doc.getDOE();
			Date fullDateOfExpiry = null;
			try {
				fullDateOfExpiry = ddMMyyyy.parse(rawDOE);
			} catch(ParseException pe) {
				log.log(Level.WARNING, "Parse error in date of expiry", pe);
			}
			
			String isoDOE = InterpreterUtil.reverseOrderEDLDate(rawDOE);
			
			// Name fields turn each < filler into a space and trim, so VAN<DER<BERG<< becomes VAN
			// DER BERG; the raw birth place fills both place fields.
			contentBuilder = contentBuilder
				.withPrimaryIdentifier(doc.getLastName().replace("<", " ").trim())
				.withSecondaryIdentifier(doc.getGivenNames().replace("<", " ").trim())
				.withNameOfHolder(InterpreterUtil.interpretEDLNameOfHolder(doc.getLastName(), doc.getGivenNames()))
				.withDateOfBirth(InterpreterUtil.interpretDate(doc.getBirthDate(), yyyyMMdd, ""))
				.withFullDateOfBirth(doc.getBirthDate())
				.withInterpretedDateOfBirth(InterpreterUtil.interpretDate(doc.getBirthDate(), ddMMyyyyDots, ""))
				.withDocumentNumber(doc.getDocumentNumber())
				.withIssuingCountry(doc.getCountryCode())
				.withInterpretedIssuingCountry(InterpreterUtil.interpretIssuingCountry(doc.getCountryCode()))
				.withDateOfIssue(isoDOI)
				.withFullDateOfIssue(fullDateOfIssue)
				.withInterpretedDateOfIssue(InterpreterUtil.interpretDate(fullDateOfIssue, ddMMyyyyDots, ""))
				.withDateOfExpiry(isoDOE)
				.withFullDateOfExpiry(fullDateOfExpiry)
				.withInterpretedDateOfExpiry(InterpreterUtil.interpretDate(fullDateOfExpiry, ddMMyyyyDots, ""))
				.withIssuingAuthority(doc.getIssuer())
				.withPlaceOfBirth(doc.getBirthPlace())
				.withPlaceOfBirthAlt(doc.getBirthPlace());

			List<CategoryInfo> categories = dg1.getCategories();
			// Categories from the base document are dropped, so the result lists only DG1's
			// categories.
			contentBuilder = contentBuilder.clearCategories();
			for(CategoryInfo ci : categories) {
				String category = ci.getCategory().toString();

				String rawDoCI = ci.getDoI();
				Date fullCDOI = null;
				try {
					// A missing or empty category date isn't parsed; its full date stays null and
					// its interpreted date becomes an empty string.
					if(rawDoCI != null && !rawDoCI.isEmpty()) {
						fullCDOI = ddMMyyyy.parse(rawDoCI);
					}
				} catch (ParseException pe) {
					log.log(Level.WARNING, "Parse error in date of issue", pe);
				}
				String isoDoCI = InterpreterUtil.reverseOrderEDLDate(rawDoCI);
				
				String rawDoCE = ci.getDoE();
				Date fullCDOE = null;
				try {
					if(rawDoCE != null && !rawDoCE.isEmpty()) {
						fullCDOE = ddMMyyyy.parse(rawDoCE);
					}
				} catch (ParseException pe) {
					log.log(Level.WARNING, "Parse error in date of expiry", pe);
				}
				String isoDoCE = InterpreterUtil.reverseOrderEDLDate(rawDoCE);
				
				String interpretedDoCI = fullCDOI == null ? "" : InterpreterUtil.interpretDate(fullCDOI, ddMMyyyyDots, "");
				String interpretedDoCE = fullCDOE == null ? "" : InterpreterUtil.interpretDate(fullCDOE, ddMMyyyyDots, "");
				
				nl.galtatia.mrtd.model.CategoryInfo categoryInfo = new nl.galtatia.mrtd.model.CategoryInfo(category, isoDoCI, fullCDOI, interpretedDoCI, isoDoCE, fullCDOE, interpretedDoCE);
				contentBuilder = contentBuilder.withCategory(categoryInfo);
			}
		} catch(Exception e) {
			log.log(Level.WARNING, "Unexpected exception during interpretation of EF.DG1", e);
		}
	}
	
	private void interpretDG5() {
		if(dg5 == null) { return; }
		try {
			InputStream inputStream = new ByteArrayInputStream(dg5.getImage());
			// Width and height are given as 0; the builder's signature images are replaced by this
			// single image.
			Image image = new Image(0, 0, dg5.getMimeType(), inputStream);
			contentBuilder = contentBuilder
					.clearSignatureImages()
					.withSignatureImage(image);
		} catch (Exception e) {
			log.log(Level.WARNING, "Unexpected exception during interpretation of EF.DG5", e);
		}
	}
	
	private void interpretDG2() {
		if(dg2 == null) { return; }
		try {
			List<FaceInfo> faceInfoList = dg2.getFaceInfos();
			// An empty face list returns before clearing, so faces from the base document stay.
			if(faceInfoList == null || faceInfoList.isEmpty()) {
				log.info("No face infos in EF.DG6");
				return;
			}
			// More than one face is logged, but all of them are interpreted.
			if(faceInfoList.size() != 1) {
				log.info("Found " + faceInfoList.size() + " face infos in EF.DG6");
			}
			contentBuilder = contentBuilder.clearFaceImages();
			for(FaceInfo faceInfo : faceInfoList) {
				// One FaceInfo may yield several images; all are appended in order.
				List<FaceImage> faceImages = InterpreterUtil.interpretFaceInfo(faceInfo, lenient);
				for(FaceImage faceImage : faceImages) {
					contentBuilder = contentBuilder.withFaceImage(faceImage);
				}
			}
		} catch(Exception e) {
			log.log(Level.WARNING, "Unexpected exception during interpretation of EF.DG6", e);
		}
	}
		
	private void interpretDG11() {
		if(dg11 == null) { return; }
		try {
			// Each tag value is applied only when present, so a missing tag keeps the earlier
			// value, for example DG1's place of birth.
			String personalNumber = dg11.getTagValue(0x80);
			if(personalNumber != null) {
				contentBuilder = contentBuilder.withPersonalNumber(personalNumber);
			}
			
			String placeOfBirth = dg11.getTagValue(0x87);
			if(placeOfBirth != null) {
				contentBuilder = contentBuilder.withPlaceOfBirth(placeOfBirth);
			}

			String countryOfBirth = dg11.getTagValue(0x88);
			if(countryOfBirth != null) {
				contentBuilder.withCountryOfBirth(countryOfBirth);
			}
			
		} catch (Exception e) {
			log.log(Level.WARNING, "Unexpected exception during interpretation of EF.DG11", e);
		}
	}

	private void interpretDG12() {
		if(dg12 == null) { return; }
		try {
			// Both the SAI string and the SAI type come from DG12.
			contentBuilder = contentBuilder
					.withSAIString(dg12.getSAIString())
					.withSAIType(dg12.getMethod());
		} catch (Exception e) {
			log.log(Level.WARNING, "Unexpected exception during interpretation of EF.DG12", e);
		}
	}

}
