/*
 * Shows each price report (RemedioDenuncia) as a card with the medicine, the pharmacy, the charged
 * price, the PMC minimum and maximum, and the report and expiry dates. Every row uses the same
 * layout. onBindViewHolder fills the holder's views from the report at that position and wires
 * three actions: the PMC info icon opens a dialog, while the row click and the map button are
 * reported to the OnclickRemedioDenunciaListener given to the constructor. The list is kept as
 * passed in, and a null list counts as empty.
 */
package br.com.melbetor.dr.remedio.activity.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import br.com.melbetor.dr.remedio.R;
import br.com.melbetor.dr.remedio.activity.domain.RemedioDenuncia;
import br.com.melbetor.dr.remedio.activity.util.Util;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.google.android.gms.maps.model.LatLng;

import java.util.List;

import mehdi.sakout.fancybuttons.FancyButton;

public class RemedioDenunciaAdapter extends RecyclerView.Adapter<RemedioDenunciaAdapter.RemedioViewHolder> {

    private final List<RemedioDenuncia> listaRemedioDenuncia;
    private final Context context;
    private OnclickRemedioDenunciaListener onclickRemedio;

    public RemedioDenunciaAdapter(List<RemedioDenuncia> listaRemedioDenuncia, Context context, OnclickRemedioDenunciaListener onclickRemedio) {
        this.listaRemedioDenuncia = listaRemedioDenuncia;
        this.context = context;
        this.onclickRemedio = onclickRemedio;
    }

    @Override
    public RemedioViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // There is only one view type, so viewType is ignored.
        View view = LayoutInflater.from(context).inflate(R.layout.remedio_denuncia_item, parent, false);
        RemedioViewHolder holder = new RemedioViewHolder(view);
        return holder;
    }

    @Override
    public void onBindViewHolder(final RemedioViewHolder holder, final int position) {

        // Captured as final so the listeners below still reach this report's data when they are
        // clicked later.
        final RemedioDenuncia remedio = listaRemedioDenuncia.get(position);

        holder.nomeRemedioTextView.setText(remedio.getNomeRemedio());
        holder.laboratorioTextView.setText(remedio.getLaboratorio());
        holder.descricaoTextView.setText(remedio.getDescricao());
        // The report date and the expiry line below both go through Util.formatarDataDetalhada.
        holder.dataDenunciaTextView.setText(Util.formatarDataDetalhada(remedio.getDataDenuncia()));
        // The two PMC values are concatenated exactly as the getters return them, while the
        // charged value below is passed through Util.formataMoeda first.
        holder.pmcMinimoTextView.setText("R$ " + remedio.getValorPmcMinimo());
        holder.pmcMaximoTextView.setText("R$ " + remedio.getValorPmcMaximo());
        holder.nomeFarmaciaTextView.setText(remedio.getNomeFarmacia());
        holder.telefoneFarmaciaTextView.setText(remedio.getTelefoneFarmacia());
        holder.remedioValorTextView.setText("R$ " + Util.formataMoeda(remedio.getValorCobrado().toString()));


        // Only a non-null, non-empty Base64 string is decoded; otherwise the ImageView, which may
        // be recycled from another report, gets the layout's placeholder back.
        if (remedio.getFotoFarmacia64() != null && !remedio.getFotoFarmacia64().isEmpty()) {
            holder.fotoFarmaciaImageView.setImageBitmap(Util.StringBase64ToBitmap(remedio.getFotoFarmacia64()));
        } else {
            holder.fotoFarmaciaImageView.setImageResource(android.R.drawable.ic_menu_gallery);
        }

        holder.infoPmcImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each click builds a new warning dialog with a fixed title and OK button, taking
                // its text from the info_preco_pmc string resource.
                new SweetAlertDialog(context, SweetAlertDialog.WARNING_TYPE).setTitleText("Informação")
                        .setContentText(context.getString(R.string.info_preco_pmc))
                        .setConfirmText("OK")
                        .show();
            }
        });

        // Prefixes the formatted expiry date with a fixed Portuguese label.
        holder.dataFimDenunciaTextView.setText("Denúncia expira em " + Util.formatarDataDetalhada(remedio.getDataVencimentoDenuncia()));

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is captured at bind time and passed unchanged to the listener.
                onclickRemedio.clickRemedio(position, v);
            }
        });

        holder.mapFancyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The LatLng is built only when the button is pressed, from the report's pharmacy
                // latitude and longitude, and then handed to the listener.
                onclickRemedio.clickMapaRemedio(new LatLng(remedio.getLatFarmacia(), remedio.getLngFarmacia()));
            }
        });
    }

    @Override
    public int getItemCount() {
        // A null list is shown as empty instead of failing.
        return listaRemedioDenuncia == null ? 0 : listaRemedioDenuncia.size();
    }

    /**
     * Implemented by the hosting screen. clickRemedio gets the row position and item view, and
     * clickMapaRemedio gets the pharmacy's coordinates.
     */
    public interface OnclickRemedioDenunciaListener {
        void clickRemedio(int position, View viewReferencia);

        void clickMapaRemedio(LatLng latLong);
    }

    /**
     * Class ViewHolder para os remedios da denuncia
     * Esta classe altera os dados do produto no cart
     */
    public static class RemedioViewHolder extends RecyclerView.ViewHolder {

        TextView nomeRemedioTextView;
        TextView laboratorioTextView;
        TextView descricaoTextView;
        ImageView fotoFarmaciaImageView;
        TextView remedioValorTextView;
        TextView dataDenunciaTextView;
        ImageView infoPmcImageView;
        TextView pmcMaximoTextView;
        TextView pmcMinimoTextView;
        TextView nomeFarmaciaTextView;
        TextView telefoneFarmaciaTextView;
        TextView dataFimDenunciaTextView;
        FancyButton mapFancyButton;


        /**
         * Looks up every view once per inflated card, so binding does not repeat findViewById.
         */
        public RemedioViewHolder(View view) {
            super(view);

            this.nomeRemedioTextView = (TextView) view.findViewById(R.id.nome_produto);
            this.laboratorioTextView = (TextView) view.findViewById(R.id.laboratorio);
            this.descricaoTextView = (TextView) view.findViewById(R.id.descricao);
            this.fotoFarmaciaImageView = (ImageView) view.findViewById(R.id.foto_farmacia);
            this.remedioValorTextView = (TextView) view.findViewById(R.id.valor_remedio);
            this.dataDenunciaTextView = (TextView) view.findViewById(R.id.label_data_denuncia);
            this.infoPmcImageView = (ImageView) view.findViewById(R.id.img_info_pmc);
            this.pmcMaximoTextView = (TextView) view.findViewById(R.id.pmc_maximo);
            this.pmcMinimoTextView = (TextView) view.findViewById(R.id.pmc_minimo);
            this.nomeFarmaciaTextView = (TextView) view.findViewById(R.id.nome_farmacia);
            this.telefoneFarmaciaTextView = (TextView) view.findViewById(R.id.telefone_farmacia);
            this.dataFimDenunciaTextView = (TextView) view.findViewById(R.id.data_fim_denuncia);
            this.mapFancyButton = (FancyButton) view.findViewById(R.id.btn_mapa);
        }
    }

}
