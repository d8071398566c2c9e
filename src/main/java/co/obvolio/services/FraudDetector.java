/*
 * Runs a fixed list of named fraud rules against one charge. The constructor registers six rules
 * through init, then builds a map from English country display names to locale country codes.
 * setCharge stores the charge and derives shipping details once. Each rule reads the charge, those
 * shipping details and the optional high-risk country list. anyFraudDetected, detectedFraudCount
 * and getFiredRuleNames each re-evaluate every rule from scratch, so setCharge, and
 * setHighRiskCountries if used, should come first.
 */
package co.obvolio.services;

import co.obvolio.model.stripe.ExpandedCharge;

import com.stripe.model.Address;
import com.stripe.model.ShippingDetails;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class FraudDetector {
	
	/**
	 * The base checker never fires; each rule in init supplies an anonymous subclass that
	 * overrides check.
	 */
	public class FraudRuleChecker {
		public boolean check(FraudDetector detector) {
			return false;
		}
	}
	
	public class FraudRule {
		private String name;
		private FraudRuleChecker checker;
		
		public FraudRule(String name, FraudRuleChecker checker) {
			this.name = name;
			this.checker = checker;
		}
		
		/**
		 * A rule built with a null checker never fires.
		 */
		public boolean check(FraudDetector detector) {
			if (checker != null) {
				return checker.check(detector);
			} else {
				return false;
			}
		}
	}
	
	private List<FraudRule> rules = new ArrayList<FraudRule>();
	
	public FraudDetector() {
		// init only registers checkers, which read the country map when they run, so it is safe to
		// build the map after this call.
		this.init();
		
		this.map = new HashMap<String, String>();
		
		Locale[] locales = Locale.getAvailableLocales();
		for(Locale loc:locales) {
			  // Many locales share one country, so the same name-to-code pair is put repeatedly.
			  // Names that are blank are skipped at lookup time.
			  this.map.put(loc.getDisplayCountry(Locale.ENGLISH), loc.getCountry());
		}		
	}

	
	private Map<String, String> map;
	/**
	 * Matching ignores case. For example, "Ship to France" contains the key "France" and yields
	 * "FR". The method returns null when no country name appears in the input, and needs a
	 * non-null argument.
	 */
	public String countryCodeForCountryName(String countryName) {
		String bestKey = null;
		String bestCode = null;
		for(Map.Entry<String, String> entry:this.map.entrySet()) {
			// This is a substring match, so the longest key contained in the input wins. A name
			// containing another country's name resolves to the longer name's code.
			if (entry.getKey().trim().length() > 0 && countryName.toLowerCase().contains(entry.getKey().toLowerCase())
				&& (bestKey == null || entry.getKey().length() > bestKey.length())) {
				bestKey = entry.getKey();
				bestCode = entry.getValue();
			}
		}
		
		return bestCode;
	}
	
	public void addRule(FraudRule rule) {
		this.rules.add(rule);
	}
	
	/**
	 * Stops at the first rule that fires, so later rules are not evaluated.
	 */
	public boolean anyFraudDetected() {
		boolean res = false;
		
		for(int i=0;i<rules.size();i++) {
			FraudRule rule = rules.get(i);
			boolean checkRes = rule.check(this);
			if (checkRes) {
				res = true;
				break;
			}
		}
		
		return res;
	}

	/**
	 * Counts every firing rule; with six rules registered the result ranges from 0 to 6.
	 */
	public int detectedFraudCount() {
		int count = 0;
		
		for(int i=0;i<rules.size();i++) {
			FraudRule rule = rules.get(i);
			boolean checkRes = rule.check(this);
			if (checkRes) {
				count++;
			}
		}
		
		return count;
	}
	
	public List<String> getFiredRuleNames() {
		List<String> ruleNames = new ArrayList<String>();
		
		for(int i=0;i<rules.size();i++) {
			FraudRule rule = rules.get(i);
			boolean checkRes = rule.check(this);
			if (checkRes) {
				ruleNames.add(rule.name);
			}
		}
		
		return ruleNames;
	}
	
	/**
	 * Returns the rule in registration order, or null when the index falls outside the accepted
	 * range.
	 */
	FraudRule getRule(int index) {
		if (index > 0 && index < this.rules.size()) {
			return this.rules.get(index);
		} else {
			return null;
		}
	}	
	
	private ExpandedCharge charge;
	private List<String> highRiskCountries;
	
	
	private ShippingDetails shippingDetails;
	private ShippingDetails extractShippingDetails(ExpandedCharge c) {
        ShippingDetails details = null;
        
        if (c != null && c.getShippingDetails() != null && c.getShippingDetails().getAddress() != null
        	&& c.getShippingDetails().getAddress().getCountry() != null) {
        	details = c.getShippingDetails();
        } else if (c != null && c.getMetadata().get("shipping_country") != null) {
        	details = new ShippingDetails();
        	Address address = new Address();
        	address.setCountry(this.countryCodeForCountryName(c.getMetadata().get("shipping_country")));
        	address.setState(c.getMetadata().get("shipping_state"));
        	address.setLine1(c.getMetadata().get("shipping_address1"));
        	address.setLine2(c.getMetadata().get("shipping_address2"));
        	address.setPostalCode(c.getMetadata().get("shipping_zip"));
        	details.setAddress(address);
        	details.setName(c.getMetadata().get("shipping_recipient"));
        } else if (c != null && c.getMetadata().get("Shipping Address 2") != null) {
        	details = new ShippingDetails();
        	Address address = new Address();
        	address.setCountry(this.countryCodeForCountryName(c.getMetadata().get("Shipping Address 2")));
        	address.setLine1(c.getMetadata().get("Shipping Address 1"));
        	address.setLine2(c.getMetadata().get("Shipping Address 2"));
        	details.setAddress(address);
        }
        
        return details;
	}
	
	public ShippingDetails getShippingDetails() {
		return this.shippingDetails;
	}
	
	public void setHighRiskCountries(List<String> countryCodes) {
		this.highRiskCountries = countryCodes;
	}
	
	/**
	 * Shipping details are re-derived here so the rules never see details from a previous charge.
	 */
	public void setCharge(ExpandedCharge charge) {
		this.charge = charge;
		this.shippingDetails = this.extractShippingDetails(charge);
	}
	
	
	
	// Optional delivery address is different from payor's billing address.
	
	public void init() {
		
		// Converts the card's billing country name to a code and compares it, ignoring case, with
		// the shipping country code. The rule fires only when both are known and differ.
		this.addRule(new FraudRule(
			"Billing Mismatch Shipping",
			new FraudRuleChecker() {
				@Override
				public boolean check(FraudDetector detector) {
					if (detector.charge == null || detector.shippingDetails == null ||
				        detector.shippingDetails.getAddress() == null || detector.shippingDetails.getAddress().getCountry() == null
				        || detector.charge.getCard() == null || detector.charge.getCard().getAddressCountry() == null) {
						return false;
					}
					
					String cardCountryCode = FraudDetector.this.countryCodeForCountryName(detector.charge.getCard().getAddressCountry());
					
					if (cardCountryCode == null) {
						return false;
					}
					
					if (!cardCountryCode.equalsIgnoreCase(detector.shippingDetails.getAddress().getCountry())) {
						return true;
					} else {
						return false;
					}
				}				
			})
		);
		
		// Compares the billing-address country, converted from a name, with the card's own country
		// code. An empty billing country or an unknown name does not fire the rule.
		this.addRule(new FraudRule(
						"Billing Mismatch Card Country",
						new FraudRuleChecker() {
							@Override
							public boolean check(FraudDetector detector) {
								if (detector.charge == null || detector.charge.getCard() == null ||
									detector.charge.getCard().getAddressCountry() == null ||
									detector.charge.getCard().getAddressCountry().length() < 1 ||
						        	detector.charge.getCard().getCountry() == null) {
									return false;
								}
								
								String cardCountryCode = FraudDetector.this.countryCodeForCountryName(detector.charge.getCard().getAddressCountry());
								
								if (cardCountryCode == null) {
									return false;
								}
								
								if (!cardCountryCode.equalsIgnoreCase(detector.charge.getCard().getCountry())) {
									return true;
								} else {
									return false;
								}
							}				
						})
		);
		
		// contains uses exact string equality, so list entries must match the shipping code's
		// case. A null list never fires.
		this.addRule(new FraudRule(
			"Shipping to High Risk Country",
			new FraudRuleChecker() {
				@Override
				public boolean check(FraudDetector detector) {
					if (detector.shippingDetails != null && detector.shippingDetails.getAddress() != null && 
					    detector.shippingDetails.getAddress().getCountry() != null && 
					    FraudDetector.this.highRiskCountries != null) {
						return FraudDetector.this.highRiskCountries.contains(detector.shippingDetails.getAddress().getCountry());
					} else {
						return false;
					}					
				}				
			})
		);
		
		// Same list test as the shipping rule, applied to the card's country code.
		this.addRule(new FraudRule(
			"Card High Risk Country",
			new FraudRuleChecker() {
				@Override
				public boolean check(FraudDetector detector) {
					if (detector.charge != null && detector.charge.getCard() != null && 
					    detector.charge.getCard().getCountry() != null && 
					    FraudDetector.this.highRiskCountries != null) {
						return FraudDetector.this.highRiskCountries.contains(detector.charge.getCard().getCountry());
					} else {
						return false;
					}					
				}				
			})
		);	
		
		// Fires only when the line-1 check result equals "fail" ignoring case; any other value or
		// null does not fire.
		this.addRule(new FraudRule(
			"Address Check Failed",
			new FraudRuleChecker() {
				@Override
				public boolean check(FraudDetector detector) {
					if (detector.charge != null && detector.charge.getCard() != null && 
					    detector.charge.getCard().getAddressLine1Check() != null) {
						return detector.charge.getCard().getAddressLine1Check().equalsIgnoreCase("fail");
					} else {
						return false;
					}					
				}				
			})
		);
		
		// Same pattern as the address rule, applied to the ZIP check result.
		this.addRule(new FraudRule(
			"ZIP Check Failed",
			new FraudRuleChecker() {
				@Override
				public boolean check(FraudDetector detector) {
					if (detector.charge != null && detector.charge.getCard() != null && 
					    detector.charge.getCard().getAddressZipCheck() != null) {
						return detector.charge.getCard().getAddressZipCheck().equalsIgnoreCase("fail");
					} else {
						return false;
					}					
				}				
			})
		);			
		
	}
	
	/**
	 * Replaces the charge metadata with fixed sample shipping values and re-derives the details.
	 * The charge's own shipping details take priority in extraction, so the sample only takes
	 * effect when those lack a country.
	 */
	public void generateFakeShippingInfoType2() {
		if (this.charge != null) {
			
			
	        Map<String, String> m = new HashMap<String, String>();
	    	m.put("shipping_country", "Canada");
	    	m.put("shipping_state", "CA");
	    	m.put("shipping_address1", "Fraudster Lane");
	    	m.put("shipping_address2", "PO Box");
	    	m.put("shipping_zip", "82256");
	    	m.put("shipping_recipient", "Great Deceiver");
	    	
	    	this.charge.setMetadata(m);
	    	
	    	this.shippingDetails = this.extractShippingDetails(this.charge);
		}
	}
	
	
	/**
	 * Overwrites the card's billing fields. The new billing country feeds both billing-mismatch
	 * rules on the next evaluation.
	 */
	public void generateFakeBillingInfo() {
		if (this.charge != null) {
			this.charge.getCard().setAddressCountry("Russia");
			this.charge.getCard().setAddressLine1("Zvetnoy Bulvar");
			this.charge.getCard().setAddressLine2("15 A");
			this.charge.getCard().setAddressZip("113322");
			this.charge.getCard().setAddressCity("Moscow");
			
			this.shippingDetails = this.extractShippingDetails(this.charge);
		}	
	}
}
