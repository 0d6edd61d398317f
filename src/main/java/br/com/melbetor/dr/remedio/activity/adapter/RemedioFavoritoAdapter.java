/*
 * Lists favourite medicines as RemedioRetornoDTO cards. It reuses the remedio_item layout of the
 * search list in RemedioAdapter but fills only the product name, the active ingredient and the
 * presentation. All rows are one type, and a row click reports its position and view to the
 * OnclickRemedioFavoritoListener passed to the constructor.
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
import br.com.melbetor.dr.remedio.activity.dto.RemedioDTO;

import java.util.List;

public class RemedioFavoritoAdapter extends RecyclerView.Adapter<RemedioFavoritoAdapter.RemedioViewHolder> {

    private final List<RemedioDTO.RemedioRetornoDTO> listaRemedio;
    private final Context context;
    private OnclickRemedioFavoritoListener onclickRemedio;

    public RemedioFavoritoAdapter(List<RemedioDTO.RemedioRetornoDTO> listaRemedio, Context context, OnclickRemedioFavoritoListener onclickRemedio) {
        this.listaRemedio = listaRemedio;
        this.context = context;
        this.onclickRemedio = onclickRemedio;
    }

    @Override
    public RemedioViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Same layout as the search results list. The holder here does not look up the laboratory
        // view, so it is left as inflated.
        View view = LayoutInflater.from(context).inflate(R.layout.remedio_item, parent, false);
        RemedioViewHolder holder = new RemedioViewHolder(view);
        return holder;
    }

    @Override
    public void onBindViewHolder(final RemedioViewHolder holder, final int position) {

        final RemedioDTO.RemedioRetornoDTO remedio = listaRemedio.get(position);

        holder.produtoTextView.setText(remedio.getProduto());
        holder.principioAtivoTextView.setText(remedio.getPrincipioAtivo());
        // The presentation text goes into the description view, as in RemedioAdapter.
        holder.descricaoTextView.setText(remedio.getApresentacao());

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is captured at bind time and passed unchanged to the listener.
                onclickRemedio.clickRemedio(position, v);
            }
        });
    }

    @Override
    public int getItemCount() {
        // A null list is shown as empty instead of failing.
        return listaRemedio == null ? 0 : listaRemedio.size();
    }

    /**
     * Implemented by the hosting screen. It receives the clicked row's position and its item view.
     */
    public interface OnclickRemedioFavoritoListener {
        void clickRemedio(int position, View viewReferencia);
    }

    /**
     * Class ViewHolder para os remedios favoritos
     * Esta classe altera os dados do produto no cart
     */
    public static class RemedioViewHolder extends RecyclerView.ViewHolder {

        TextView produtoTextView;
        ImageView logoRemedioImageView;
        TextView principioAtivoTextView;
        TextView descricaoTextView;

        public RemedioViewHolder(View view) {
            super(view);

            this.produtoTextView = (TextView) view.findViewById(R.id.nome_produto);
            this.logoRemedioImageView = (ImageView) view.findViewById(R.id.logo_remedio);
            this.principioAtivoTextView = (TextView) view.findViewById(R.id.principio_ativo);
            this.descricaoTextView = (TextView) view.findViewById(R.id.descricao);
        }
    }

}
