package com.meldelia.app.data.analysis

import com.meldelia.app.core.analysis.commonoccurrence.CommonOccurrenceCandidateWeights

// Key used to tell candidate weight sets apart by their source version.
private val candidateWeightsSourceVersion = CommonOccurrenceCandidateWeights::sourceVersion
