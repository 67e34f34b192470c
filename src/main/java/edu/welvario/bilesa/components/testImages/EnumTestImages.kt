/*
 * Lists the bundled test images, each tied to a raw resource id.
 */
package edu.welvario.bilesa.components.testImages

import edu.welvario.bilesa.R

/**
 * TestImage looks entries up by position in values(), so reordering entries changes which image an
 * index selects.
 */
enum class EnumTestImages(val resId: Int) {
    Alt_Gegen_Jung(R.raw.altgegenjung),
    Baboon(R.raw.baboon),
    Barbara(R.raw.barbara),
    Burosch_Gebirge(R.raw.buroschgebirge),
    Burosch_Testbild(R.raw.buroschtestbild),
    Familie(R.raw.familie),
    Fingerprint(R.raw.fingerprint),
    Place_to_be(R.raw.htwgzhaw),
    Jugend(R.raw.jugend),
    Mario(R.raw.mario),
    Papagei(R.raw.papagei),
    Pisa(R.raw.pisa),
    Herr_Schmid(R.raw.profschmid),
    schiefe_Schafe(R.raw.schafe),
    Tukan(R.raw.tukan),
    Vesper(R.raw.vesper),
    Zebra(R.raw.zebra),
    Holzstruktur(R.raw.wood),
    Schachbrett(R.raw.chess)

}
