package org.me.encryption;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.format.DateFormat;
import android.util.Log;

import java.util.Calendar;

import org.me.constant.Constant;

/**
 * <p>
 Class is used for save and verify passwords with execute password creation and deletion. 
 * </p>
 */
public class PasswordManager implements Constant
{
    public static final String PASSWORD_STORAGE = "main_password_storage";
    public static final String PATTERN_STORAGE = "main_pattern_storage";
    
    public static final String RESCUE_STORAGE = "main_rescue_storage";
    
    private static final String TIME_PASSWORD = "%02d%02d";              
   
    /**
     * Create password with commit password changes
     * 
     * @param editor password editor 
     * 
     * @param passwordStorage preferences storage for saving created hash
     * 
     * @param password to password
     * 
     * @return true if password created
     */    
    public static boolean createPasword(SharedPreferences.Editor editor, String passwordStorage, String password)
    {
        return createPasword(editor, passwordStorage, password, true);
    }
    
    /**
     * Create password with ability what to commit chenges
     * 
     * @param editor password editor 
     * 
     * @param passwordStorage preferences storage for saving created hash 
     * 
     * @param password to password
     * 
     * @param commit should commit changes
     * 
     * @return true if password created
     */
    public static boolean createPasword(SharedPreferences.Editor editor, String passwordStorage, String password, boolean commit)
    {
        boolean result = false;
       
        if (password != null && !password.isEmpty())
        {
            try
            {			
                editor.putString(passwordStorage, HashUtilities.getSah(password));
               
                if (commit)
                {      
                    result = editor.commit();
                }
                else
                {
                    result = true;
                }               
            }
            catch(Exception ex)
            {
                Log.d("Guardian", "Cant Encrypt Password " + ex.getLocalizedMessage());
            }	
        }

        return result;
    }
    
    /**
     * Remove password
     * 
     * @param editor password editor 
     * 
     * @param passwordStorage preferences storage for saving created hash
     * 
     * @return true if password removed
     */ 
    public static boolean removePassword(SharedPreferences.Editor editor, String passwordStorage)
    {
        editor.remove(passwordStorage);
        
        return editor.commit();
    }   
    
    /**
     * Verify password
     * 
     * @param context execution context     
     *
     * @param sharedPdeferences password storage     
     * 
     * @param passwordStorage preferences storage for saving created hash
     * 
     * @param original for verification
     * 
     * @param isTimePassword switch hash or integer verification 
     * 
     * @param time for time password convertation  
     * 
     * @return true if password valid
     */
    public static boolean validPassword(Context context, SharedPreferences sharedPdeferences, String passwordStorage, String original, boolean isTimePassword, long time)
    {
        String password = sharedPdeferences.getString(passwordStorage, null);
        boolean result = false;       
        
        if (password != null && original != null)
        {	
            if (original.isEmpty())
            {
                result = false;
            }
            else
            {
                try
                {
                    if (isTimePassword)
                    {
                        Calendar calendar = Calendar.getInstance();                  
                        calendar.setTimeInMillis(time);
                        
                        int hour = DateFormat.is24HourFormat(context) ? 
                            calendar.get(Calendar.HOUR_OF_DAY) : (calendar.get(Calendar.HOUR) == 0 ? 12 : calendar.get(Calendar.HOUR)); 
                        int minute = calendar.get(Calendar.MINUTE);
                        
                        String timePass = String.format(TIME_PASSWORD, hour ,minute);                 
                       
                        result = timePass.equals(original);
                    }
                    else
                    {
                        result = password.equals(HashUtilities.getSah(original));
                    }    
                }
                catch(Exception ex)
                {
                    Log.d("Guardian", "Cant Decrypt Password " + ex.getLocalizedMessage());
                }
            }		 		
        }

        return result;
    }
    
    /**
     * Detect password existence
     * 
     * @param storage sharedpreferences storage
     * 
     * @param passwordStorage /preferences storage for saving created hash
     * 
     * @return true if passwor alreade exist
     */
    public static boolean existPassword(SharedPreferences storage, String passwordStorage)
    {
        String password = storage.getString(passwordStorage, null);

        return (password != null && !password.isEmpty());     
    }    
    
    /**
     * Detect may be password created
     * 
     * @param password to verify 
     * 
     * @return true if can be create 
     */
    public static boolean canCreatePassword(String password)
    {
        return password != null && password.length() >=3;
    }
    
    /**
     * @return minimal length for password creation
     */
    public static int minLengthPassword()
    {
        return 3;
    }
}
