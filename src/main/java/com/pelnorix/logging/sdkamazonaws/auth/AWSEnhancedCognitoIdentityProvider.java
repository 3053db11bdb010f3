/*
 * Supplies a final Cognito identity provider whose refresh asks only for the identity ID and hands
 * back no token. Construction mirrors the basic provider: the shorter constructors chain down,
 * building an AmazonCognitoIdentityClient with anonymous credentials and the given or a default
 * ClientConfiguration.
 */
package com.pelnorix.logging.sdkamazonaws.auth;

import com.amazonaws.ClientConfiguration;
import com.amazonaws.auth.AWSAbstractCognitoIdentityProvider;
import com.amazonaws.auth.AnonymousAWSCredentials;
import com.amazonaws.services.cognitoidentity.AmazonCognitoIdentity;
import com.amazonaws.services.cognitoidentity.AmazonCognitoIdentityClient;

public final class AWSEnhancedCognitoIdentityProvider extends AWSAbstractCognitoIdentityProvider {
    public AWSEnhancedCognitoIdentityProvider(String accountId, String identityPoolId) {
        this(accountId, identityPoolId, new ClientConfiguration());
    }

    public AWSEnhancedCognitoIdentityProvider(String accountId, String identityPoolId, ClientConfiguration clientConfiguration) {
        this(accountId, identityPoolId, new AmazonCognitoIdentityClient(new AnonymousAWSCredentials(), clientConfiguration));
    }

    public AWSEnhancedCognitoIdentityProvider(String accountId, String identityPoolId, AmazonCognitoIdentity amazonCognitoIdentity) {
        super(accountId, identityPoolId, amazonCognitoIdentity);
    }

    @Override
    public String getProviderName() {
        return "Cognito";
    }

    @Override
    public String refresh() {
        // The identity ID returned here is dropped, and refresh always returns null, so callers
        // never receive a token from this method.
        getIdentityId();
        return null;
    }
}
