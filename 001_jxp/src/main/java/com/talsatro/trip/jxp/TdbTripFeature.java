package com.talsatro.trip.jxp;

/**
 * Server or kernel capabilities. The constants carry no value of their own, so name() and
 * ordinal() are their only identity. Renaming one changes its name() text, and inserting one
 * mid-list shifts the ordinal of every later constant.
 */
public enum TdbTripFeature
{
    /**
     * Native support for a commit operation.
     */
    CommitAse,

    /**
     * Indicates that the underlying TRIPsystem kernel includes the ability
     * to perform 'Did you mean'.
     */
    DidYouMean,

    /**
     * Indicates that a filename for HTML conversion is available.
     */
    FilenameForHtmlConversion,

    /**
     * Indicates that term lists can be obtained on demand.
     */
    OnDemandTermLists,

    /**
     * Indicates that the server supports search comforters.
     */
    SearchComforters,

    /**
     * Indicates that we can stream downloads from the server.
     */
    StreamingDownload,

    /**
     * Indicates that we can stream uploads to the server.
     */
    StreamingUpload,

    /**
     * Indicates that we can extract fields from stored data sets.
     */
    ExtractFromStored,

    /**
     * Indicates that the server supports server-side copying of records.
     */
    ServerSideRecordCopying,

    /**
     * Indicates that the server can manage graph databases.
     */
    GraphDatabases,

    /**
     * Indicates that templates can be retrieved
     * by their fully-qualified name (FQN).
     */
    FQNameTemplateRetrieval,

    /**
     * Indicates that fetched parts can be merged.
     */
    FetchMergeParts,

    /**
     * Indicates that the server supports facet baselines.
     */
    FacetBaseline,

    /**
     * Indicates that the server sends search history
     * information in a format which includes the database against which
     * the search was done.
     */
    DatabaseInSearchHistory,

    /**
     * Indicates that the server supports storage of JSON documents.
     */
    JsonStorage,

    /**
     * Indicates that formatted value fields are available.
     */
    FormattedValueFields,

    /**
     * Indicates that facet baselines are supported by the kernel.
     */
    KernelFacetBaselines,

    /**
     * Indicates that the server supports connector databases.
     */
    ConnectorDatabases,

    /**
     * Indicates that the server supports login tickets
     */
    LoginTickets,

    /**
     * Indicates that the server supports bulk fetching of database designs.
     */
    BulkDatabaseDesignFetch,

    /**
     * Indicates that the server supports session-specific
     * diagnostic logging.
     */
    ServerSessionLogging,

    /**
     * Indicates that the server supports list views.
     */
    ListViews,

    /**
     * Indicates that the server supports capability probing.
     */
    CapabilityProbe;
}
