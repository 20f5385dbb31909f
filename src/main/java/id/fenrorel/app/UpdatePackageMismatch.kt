package id.fenrorel.app

/** Package pembaruan berbeda dari aplikasi terpasang. */
class UpdatePackageMismatch : IllegalArgumentException(
    "Package pembaruan tidak sesuai dengan aplikasi terpasang.",
)
