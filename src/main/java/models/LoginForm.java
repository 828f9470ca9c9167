/*
 * Login form whose username is required; getFormForUser prefills the username and sets an empty
 * password.
 */
package models;

import play.data.validation.Constraints;

public class LoginForm {

    @Constraints.Required
    public String username;
    public String password;
    
    public static LoginForm getFormForUser(String userName) {
        LoginForm loginForm = new LoginForm();
        loginForm.username = userName;
        loginForm.password = "";
        return loginForm;
    }

}
