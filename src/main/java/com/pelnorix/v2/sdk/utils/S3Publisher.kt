package com.pelnorix.v2.sdk.utils

import android.content.Context
import com.amazonaws.auth.CognitoCachingCredentialsProvider
import com.amazonaws.regions.Region
import com.amazonaws.regions.Regions
import com.amazonaws.services.s3.AmazonS3Client
import com.amazonaws.services.s3.model.PutObjectRequest
import java.io.File

object S3Publisher {

    /**
     * The object key is just file.name. The bucket argument carries the folder path, e.g.
     * bucket/Logs/Android/<deviceId>. This is a blocking network call.
     */
    fun publish(context: Context, file: File, identityPool:String, bucketName: String, folderName: String,
        subfolderName1: String, subfolderName2: String) {
        // The caching provider reuses the stored identity across calls instead of fetching a new
        // one each time.
        val credentialsProvider = CognitoCachingCredentialsProvider(
            context,
            identityPool,
            Regions.US_EAST_2
        )

        val s3Client = AmazonS3Client(credentialsProvider, Region.getRegion(Regions.US_EAST_2))

        s3Client.putObject(PutObjectRequest(bucketName + "/" + folderName + "/" + subfolderName1 +
                "/" + subfolderName2, file.name, file))
    }

}
