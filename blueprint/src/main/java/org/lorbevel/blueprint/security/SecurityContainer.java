/*
 * Encrypts and decrypts strings with one AES key, kept Base64 encoded in the application
 * properties under secrets.key. encrypt creates a 256 bit key and saves it on first use if none is
 * stored. decrypt refuses to run without a stored key and splits its decoded input at ivSize,
 * matching the layout encrypt writes.
 */
package org.lorbevel.blueprint.security;

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.lorbevel.blueprint.base.BluePrintException;
import org.lorbevel.blueprint.base.Container;
import org.lorbevel.blueprint.base.OPTYPE;
import org.lorbevel.blueprint.base.Service;

public class SecurityContainer extends Container {
	
    private final String TokenKeyProp = "secrets.key"; 

    private final String Alg = "AES"; 

    // AES in GCM mode: a fresh 12 byte IV for each text, written before the cipher text, and a 128 bit tag that refuses a changed text
    private final String Transformation = "AES/GCM/NoPadding";

    private final int ivSize = 12;

    /**
     * Key length in bits for generated keys only; a stored key is used at whatever length it
     * decodes to.
     */
    private final int size =256;
    
    
    public SecurityContainer(int _numOperators) {
		super(OPTYPE.SECURITY,_numOperators);		
	}
	
	
	public SecurityContainer(String a_domain, int _numOperators) {
		
		super(OPTYPE.SECURITY, a_domain, _numOperators);		
	}	
	
	
	
	public String encrypt(String clearText,Service service) throws BluePrintException {
		
		String ret = "";
		
		SecretKey secretKey = null;
		String bkey = "";
		
		//try to use existing key
		if(Container.appProps.containsKey(TokenKeyProp))
		{			
			bkey = Container.appProps.getProperty(TokenKeyProp);
			byte[] key = Base64.getDecoder().decode(bkey);
			secretKey = new SecretKeySpec(key, Alg);
			
		}
		else //generate new key
		{
			try{
				KeyGenerator keyGenerator = KeyGenerator.getInstance(Alg);
				SecureRandom secureRandom = new SecureRandom();
				keyGenerator.init(size, secureRandom);
				secretKey = keyGenerator.generateKey();	
				bkey =  Base64.getEncoder().encodeToString(secretKey.getEncoded());
				// The new key is saved before it is used; if saving fails, encryption stops with
				// an exception, so no text is produced under a key that was not written out.
				appProps.setProperty(TokenKeyProp, bkey);
				try
				{
					saveProperties();
				}
				catch (Exception e)
				{
					logger.error("Failed to update properties with Key " + e.getMessage() );
					throw new BluePrintException(service,"Failed to update properties with Key " + e.getMessage()  );
				}
				
			}
			catch (NoSuchAlgorithmException e)
			{
				logger.error("Key Generation Failed "  + e.getMessage() );
				throw new BluePrintException(service,"Encryption Generation " + e.getMessage()  );
			
			}
			
		}	//key generated
		try
		{
			byte[] iv = new byte[ivSize];
			new SecureRandom().nextBytes(iv);
			Cipher cipher = Cipher.getInstance(Transformation);
			cipher.init(Cipher.ENCRYPT_MODE, secretKey, new GCMParameterSpec(128, iv));	
			byte[] enc = cipher.doFinal(clearText.getBytes());
			// Copies the IV into a buffer sized for both parts, then appends the cipher text after
			// it: a 5 byte text gives 12 + 5 + 16 tag bytes = 33 bytes before Base64.
			byte[] out = Arrays.copyOf(iv, ivSize + enc.length);
			System.arraycopy(enc, 0, out, ivSize, enc.length);
			ret = Base64.getEncoder().encodeToString(out);
		}
		catch(Exception e)
		{
			logger.error("Encryption Failed "  + e.getMessage() );
			throw new BluePrintException(service,"Encryption Failed " + e.getMessage() );
		}	
		return ret;
		
	}
	
	
	public String decrypt(String encText,Service service) throws BluePrintException {
		
		String ret = "";
		SecretKey secretKey = null;
		String bkey = "";
		
		//try to use existing key
		if(Container.appProps.containsKey(TokenKeyProp))
		{			
			bkey = Container.appProps.getProperty(TokenKeyProp);
			byte[] key = Base64.getDecoder().decode(bkey);
			secretKey = new SecretKeySpec(key, Alg);
		}
		else
		{			
			logger.error("No key in Properties file");
			throw new BluePrintException(service,"No key in Properties file");
		}		
		// Decoded outside the try, so input that is not valid Base64 surfaces as the decoder's
		// IllegalArgumentException rather than a BluePrintException.
		byte[] enc = Base64.getDecoder().decode(encText);
		try
		{			
			Cipher cipher = Cipher.getInstance(Transformation);
			cipher.init(Cipher.DECRYPT_MODE, secretKey, new GCMParameterSpec(128, enc, 0, ivSize));	
			// The first ivSize bytes were given to the GCM spec above; the rest is cipher text
			// plus tag, and input that was altered or made with another key fails here as a
			// BluePrintException.
			ret = new String(cipher.doFinal(enc, ivSize, enc.length - ivSize));
		}
		catch(Exception e)
		{
			logger.error("Decyption Failed"  + e.getMessage() );
			throw new BluePrintException(service,"Decyption Failed" + e.getMessage()  );
		}	
		return ret;
		
	}
	
}
