package com.pelnorix.v2.sdk.utils

import android.content.Context
import com.amazonaws.ClientConfiguration
import com.amazonaws.auth.AnonymousAWSCredentials
import com.amazonaws.auth.CognitoCachingCredentialsProvider
import com.amazonaws.regions.Region
import com.amazonaws.regions.Regions
import com.amazonaws.services.s3.AmazonS3Client
import com.amazonaws.services.s3.model.PutObjectRequest
import com.amazonaws.services.cognitoidentity.AmazonCognitoIdentityClient
import com.pelnorix.v2.sdk.model.prefs.SdkSettings
import com.pelnorix.v2.sdk.server.rest.api.ApiProvider
import java.io.File

object S3Publisher {

    /**
     * The object key is just file.name. The bucket argument carries the folder path, e.g.
     * bucket/Logs/Android/<deviceId>. This is a blocking network call.
     */
    fun publish(context: Context, file: File, identityPool:String, bucketName: String, folderName: String,
        subfolderName1: String, subfolderName2: String) {
        // The setting that points the SDK's servers at this machine moves the Cognito and S3
        // endpoints too; S3 goes path-style there anyway, as the bucket argument holds '/'.
        val override = SdkSettings(context).overrideServerFromRemoteConfig
        val region = Region.getRegion(Regions.US_EAST_2)
        val cognito = AmazonCognitoIdentityClient(AnonymousAWSCredentials(), ClientConfiguration()).apply {
            setRegion(region)
            endpoint = ApiProvider.redirect(endpoint, override)
        }
        // The caching provider reuses the stored identity across calls instead of fetching a new
        // one each time. No role ARNs: the enhanced flow (GetId, GetCredentialsForIdentity).
        val credentialsProvider = CognitoCachingCredentialsProvider(context, null, identityPool, null, null, cognito, null)

        val s3Client = AmazonS3Client(credentialsProvider, region).apply { endpoint = ApiProvider.redirect(endpoint, override) }

        s3Client.putObject(PutObjectRequest(bucketName + "/" + folderName + "/" + subfolderName1 +
                "/" + subfolderName2, file.name, file))
    }

}
