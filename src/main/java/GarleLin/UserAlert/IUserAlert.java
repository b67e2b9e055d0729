/*
 * Callback contract for passing an alert message and a status text to a receiver.
 */
package GarleLin.UserAlert;

public interface IUserAlert {
	
    void IUserAlertAlert( String sMessage );

    void IUserAlertStatus( String sStatus );

}
