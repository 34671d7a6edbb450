package nl.elrelin.checksite.runner.check;

import com.google.common.base.Charsets;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import nl.elrelin.checksite.runner.Href;
import nl.elrelin.checksite.runner.Occurrence;
import nl.elrelin.checksite.runner.Response;
import nl.elrelin.util.HttpResponse;
import nl.elrelin.util.LogHelper;
import nl.elrelin.util.URLLoader;

/**
 * Lets an HTML validation service check the current page. By default this performs a call to the
 * <a href="http://validator.w3.org">W3C Markup Validation Service</a>.
 * <ul>
 * <li>OK: if the page is valid HTML, or if the validation service was unavailable</li>
 * <li>FAILURE: if the page is not valid HTML</li>
 * </ul>
 * <p>
 * It is also possible to let the {@code ValidationCheck} use the validator.nu service.
 */
public class ValidationCheck implements Check {
	
	private String validationService;
	
	public static final String VALIDATOR_W3C = "w3c";
	public static final String VALIDATOR_NU = "validator.nu";
	private static final Map<String, String> SERVICE_URLS = ImmutableMap.of(
			VALIDATOR_W3C, "http://validator.w3.org", 
			VALIDATOR_NU, "http://html5.validator.nu");
	
	private static final List<String> SUCCESS_MESSAGES = ImmutableList.of(
			"This document was successfully checked",
			"The document is valid");
	
	private static final Logger LOGGER = LogHelper.getLogger(ValidationCheck.class);
	
	/**
	 * Creates a {@code ValidationCheck} based on one of the supported validation services.
	 * @param validationService either {@code ValidationCheck.VALIDATOR_W3C} or
	 *   {@code ValidationCheck.VALIDATOR_NU}
	 * @throws IllegalArgumentException if an unknown or unsupported validationService name
	 *   is given as parameter.
	 */
	public ValidationCheck(String validationService) {
		this.validationService = validationService;
		// The field is assigned before validation, but a rejected name throws, so a constructed
		// instance always holds one of the two constants. A null name throws NullPointerException.
		if (!validationService.equals(VALIDATOR_W3C) && !validationService.equals(VALIDATOR_NU)) {
			throw new IllegalArgumentException("Unknown validation service: " + validationService);
		}
	}
	
	/**
	 * Creates a {@code ValidationCheck} based on the w3c validation service.
	 */
	public ValidationCheck() {
		this(VALIDATOR_W3C);
	}
	
	/**
	 * Checks if the specified webpage is HTML-valid.
	 */
	public boolean validate(Href pageURL) throws IOException {
		URLLoader validationServiceRequest = createValidationServiceRequest(pageURL);
		HttpResponse response = validationServiceRequest.sendRequest();
		// Whitespace runs, including line breaks, collapse to single spaces so a success phrase
		// split across lines in the returned HTML still matches.
		String responseText = response.getBodyText().replaceAll("\\s+", " ");
		
		// Success is decided only by finding one of the known phrases; any other page, such as an
		// error page, counts as invalid.
		for (String successMessage : SUCCESS_MESSAGES) {
			if (responseText.contains(successMessage)) {
				return true;
			}
		}
		return false;
	}
	
	private URLLoader createValidationServiceRequest(Href url) {
		if (validationService.equals(VALIDATOR_W3C)) {
			return createW3CValidatorRequest(url);
		} else if (validationService.equals(VALIDATOR_NU)) {
			return createValidatorNuRequest(url);
		} else {
			// Unreachable because the constructor only accepts the two known services.
			throw new AssertionError();
		}
	}
	
	private URLLoader createW3CValidatorRequest(Href url) {
		URLLoader request = URLLoader.get("http://validator.w3.org/check", Charsets.UTF_8);
		request.addParam("uri", url.toString());
		// The W3C checker is left to detect the charset and doctype from the page itself.
		request.addParam("charset", "(detect automatically)");
		request.addParam("doctype", "Inline");
		request.addParam("group", "0");
		return request;
	}
	
	private URLLoader createValidatorNuRequest(Href url) {
		URLLoader request = URLLoader.get("http://html5.validator.nu/", Charsets.UTF_8);
		request.addParam("doc", url.toString());
		return request;
	}
	
	public String getValidationService() {
		return validationService;
	}
	
	public Href getValidationServiceURL() {
		return new Href(SERVICE_URLS.get(validationService));
	}
	
	public Href getResultsPageURL(Href url) {
		// Builds the same request used by validate, so the returned link reopens the exact results
		// page that was checked.
		return new Href(createValidationServiceRequest(url).toURL());
	}
	
	@Override
	public boolean canPerform(Href url, String mimeType) {
		// Only HTML responses are sent for validation.
		return Response.isHtmlMimeType(mimeType);
	}
	
	@Override
	public List<Occurrence> perform(Href url, Response response) {
		try {
			if (!validate(url)) {
				return Collections.singletonList(Occurrence.inFullPage(url));
			}
		} catch (IOException e) {
			// An unreachable service is logged and the page passes with no occurrences, so outages
			// never produce failures.
			LOGGER.info("Validation service " + getValidationServiceURL() + " unavailable");
		}
		return Collections.emptyList();
	}

	@Override
	public String getName() {
		return "ValidationCheck.VALIDATION_FAILED";
	}

	@Override
	public Severity getSeverity() {
		return Severity.MAJOR;
	}

	@Override
	public String getTechnology() {
		return "HTML";
	}
	
	@Override
	public boolean equals(Object o) {
		// Equality ignores the chosen service, so W3C and validator.nu instances are equal;
		// hashCode uses the constant name to stay consistent with this.
		return o instanceof ValidationCheck;
	}
	
	@Override
	public int hashCode() {
		return getName().hashCode();
	}
	
	@Override
	public String toString() {
		return getName();
	}
}
